/*
 * Teaches Spring MVC to bind typed ids and JSON filter lists from request strings, and to inject
 * an AuthorizationContext into controller methods. The converters serve path and query parameters.
 * The resolver builds a new context for each resolved argument from the current security context's
 * token attributes.
 */
package de.braretix.people.config

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import de.braretix.people.application.model.SearchFilterModel
import de.braretix.people.authorization.AuthorizationContext
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import org.springframework.context.annotation.Configuration
import org.springframework.core.MethodParameter
import org.springframework.core.convert.converter.Converter
import org.springframework.format.FormatterRegistry
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.oauth2.server.resource.authentication.AbstractOAuth2TokenAuthenticationToken
import org.springframework.web.bind.support.WebDataBinderFactory
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.method.support.ModelAndViewContainer
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer

@Configuration
class WebConfiguration(private val objectMapper: ObjectMapper) : WebMvcConfigurer {

    override fun addFormatters(registry: FormatterRegistry) {
        // Each id type's parse turns the raw parameter text into a typed id.
        registry.addConverter(String::class.java, TenantId::class.java) { TenantId.parse(it) }
        registry.addConverter(String::class.java, ProfileId::class.java) { ProfileId.parse(it) }
        registry.addConverter(String::class.java, UserGroupId::class.java) { UserGroupId.parse(it) }
        // The export's searchFilters parameter is a JSON array of search filters.
        registry.addConverter(object : Converter<String, List<SearchFilterModel>> {
            override fun convert(source: String): List<SearchFilterModel> = objectMapper.readValue(source)
        })
    }

    override fun addArgumentResolvers(resolvers: MutableList<HandlerMethodArgumentResolver>) {
        resolvers.add(object : HandlerMethodArgumentResolver {
            // Matches only parameters declared with exactly the AuthorizationContext type.
            override fun supportsParameter(parameter: MethodParameter) =
                parameter.parameterType == AuthorizationContext::class.java

            override fun resolveArgument(
                parameter: MethodParameter,
                mavContainer: ModelAndViewContainer?,
                webRequest: NativeWebRequest,
                binderFactory: WebDataBinderFactory?
            ): Any {
                // The request must be authenticated by an OAuth2 token. An absent authentication
                // or another kind makes this cast throw.
                val token = SecurityContextHolder.getContext().authentication as AbstractOAuth2TokenAuthenticationToken<*>
                return AuthorizationContext(token.tokenAttributes)
            }
        })
    }
}

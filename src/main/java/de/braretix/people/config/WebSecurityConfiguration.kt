package de.braretix.people.config

import com.google.common.collect.ImmutableList
import de.braretix.jwtfilter.JwtAuthenticationProcessingFilter
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.security.config.Customizer
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity
import org.springframework.security.config.http.SessionCreationPolicy
import org.springframework.security.web.SecurityFilterChain
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter
import org.springframework.security.web.util.matcher.AntPathRequestMatcher
import org.springframework.security.web.util.matcher.OrRequestMatcher
import org.springframework.security.web.util.matcher.RequestMatcher

@EnableWebSecurity
@Configuration
class WebSecurityConfiguration {

    companion object {
        private const val INTERNAL_API = "/internal/**"
        /**
         * Given to the JWT filter as the set of requests allowed to verify by cookie alone; it
         * matches only the profile export path.
         */
        private val ALLOW_COOKIE_ONLY_AUTH =
            OrRequestMatcher(
                ImmutableList.of<RequestMatcher>(
                    AntPathRequestMatcher("/api/profiles/export"),
                ),
            )

        private val SWAGGER_RESOURCES =
            arrayOf(
                "/v3/api-docs/**",
                "/swagger-ui/**",
            )
    }

    @Bean
    fun securityFilterChain(
        http: HttpSecurity,
        authenticationProcessingFilter: JwtAuthenticationProcessingFilter,
        @Value("\${just.people.oauth2.resource.client_id}") clientId: String,
        @Value("\${just.people.oauth2.resource.client_secret}") clientSecret: String,
        @Value("\${just.people.oauth2.resource.check_token_endpoint}") checkTokenEndpoint: String,
    ): SecurityFilterChain {
        val matcher = AntPathRequestMatcher(INTERNAL_API)
        // This changes the shared filter bean itself before it is added to the chain, so the
        // settings apply wherever that bean is used.
        authenticationProcessingFilter
            .applyIgnoreFilterMatcher { matcher.matches(it) }
            .applyAllowCookieOnlyVerificationMatcher(ALLOW_COOKIE_ONLY_AUTH)
        // With STATELESS, Spring Security neither creates nor reads an HTTP session, so every
        // request must bring its own credentials.
        return http.sessionManagement { it.sessionCreationPolicy(SessionCreationPolicy.STATELESS) }
            .exceptionHandling(Customizer.withDefaults())
            .csrf { it.disable() }
            .anonymous(Customizer.withDefaults())
            .headers { it.cacheControl(Customizer.withDefaults()) }
            .authorizeHttpRequests {
                // Matchers are checked in order, so these permits must come before anyRequest(),
                // which has to be the last rule.
                it.requestMatchers(*SWAGGER_RESOURCES, INTERNAL_API, "/error").permitAll()
                it.anyRequest().fullyAuthenticated()
            }
            .oauth2ResourceServer {
                // Each request's token is validated by calling the introspector, which is built
                // once while the chain is configured.
                it.opaqueToken(
                    {
                        val justTokenIntrospector =
                            JustOpaqueTokenIntrospector(checkTokenEndpoint, clientId, clientSecret)
                        it.introspector(justTokenIntrospector)
                    },
                )
            }
            .addFilterAfter(
                authenticationProcessingFilter,
                AbstractPreAuthenticatedProcessingFilter::class.java,
            )
            .build()
    }
}

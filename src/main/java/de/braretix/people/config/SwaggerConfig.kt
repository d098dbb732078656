/*
 * Sets up the springdoc OpenAPI document. The annotation declares an OAuth2 authorization-code
 * scheme named "oauth2", with relative authorize and token URLs and a single "api" scope. The bean
 * applies that scheme as a global requirement for every operation. A static block tells springdoc
 * to skip AuthorizationContext parameters, so controller methods that take one don't list it as a
 * request input.
 */
package de.braretix.people.config

import de.braretix.people.authorization.AuthorizationContext
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType
import io.swagger.v3.oas.annotations.security.OAuthFlow
import io.swagger.v3.oas.annotations.security.OAuthFlows
import io.swagger.v3.oas.annotations.security.OAuthScope
import io.swagger.v3.oas.annotations.security.SecurityScheme
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.info.Info
import io.swagger.v3.oas.models.security.SecurityRequirement
import org.springdoc.core.utils.SpringDocUtils
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
@SecurityScheme(
    type = SecuritySchemeType.OAUTH2,
    name = "oauth2",
    flows =
        OAuthFlows(
            authorizationCode =
                OAuthFlow(
                    authorizationUrl = "/toro/oauth/authorize",
                    tokenUrl = "/toro/oauth/token",
                    scopes = [OAuthScope(name = "api", description = "Access to all your data.")],
                )
        ),
)
class SwaggerConfig {

  companion object {
    /**
     * Runs once when SwaggerConfig is loaded, and it must run before springdoc scans the
     * controllers for the ignore rule to take effect.
     */
    init {
      val config = SpringDocUtils.getConfig()
      config.addRequestWrapperToIgnore(AuthorizationContext::class.java)
    }
  }

  @Bean
  fun peopleAPIDocumentation(): OpenAPI {
    // The "oauth2" name must match the name in @SecurityScheme above, or the requirement points to
    // no defined scheme.
    return OpenAPI()
      .security(listOf(SecurityRequirement().addList("oauth2")))
      .info(Info().title("Just People - Public REST API"))
  }
}

/*
 * Serves the tenant configuration endpoints under /api/config. The tenant and the caller's
 * permissions come from the request's AuthorizationContext, never from the request body. GET
 * builds the webclient's Config. It combines the profile id, three role checks, the
 * external-search toggles, whether any external links exist and the two tenant feature flags. The
 * link endpoints pass straight through to ConfigApplicationService.
 */
package de.braretix.people.controller

import de.braretix.people.application.ConfigApplicationService
import de.braretix.people.application.model.CreateLinkDto
import de.braretix.people.authorization.AuthorizationContext
import de.braretix.people.business.externallink.model.ExternalLinkConfig
import de.braretix.people.config.FeatureToggleService
import de.braretix.people.controller.model.Config
import de.braretix.people.model.ExternalLinkId
import de.braretix.permission.client.model.CoreApp
import de.braretix.permission.client.model.Role
import io.swagger.v3.oas.annotations.Operation
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/config")
class ConfigController
@Autowired
constructor(
    private val configApplicationService: ConfigApplicationService,
    private val featureToggleService: FeatureToggleService
) {
  @GetMapping
  @Operation(summary = "Get the config object for the people webclient.")
  fun config(authCtx: AuthorizationContext): Config {
      // Loads the full link list only to test whether it is empty, going through the same service
      // call as GET /links.
      val externalLinksAreConfigured = configApplicationService.getExternalLinks(authCtx.tenantId, authCtx).isNotEmpty()
      // Config's arguments are positional, so this order must match its constructor parameters
      // exactly.
      return Config(
          authCtx.profileId,
          mayCreateUserGroups(authCtx),
          featureToggleService.externalSearchUrl,
          featureToggleService.externalSearchProfileFieldId,
          externalLinksAreConfigured,
          mayManageTenant(authCtx),
          mayExportUsers(authCtx),
          configApplicationService.isBirthdayListEnabled(authCtx),
          configApplicationService.isAbsenceEnabled(authCtx)
      )
    }

  private fun mayCreateUserGroups(authCtx: AuthorizationContext): Boolean {
    // Write permission on the PEOPLE app for this tenant is what allows a user to create user
    // groups.
    return authCtx.may(Role.writeApp(CoreApp.PEOPLE, authCtx.tenantId.getId()))
  }

  private fun mayManageTenant(authCtx: AuthorizationContext): Boolean {
    // Tenant management is checked with Role.manage, which takes the tenant as a string.
    return authCtx.may(Role.manage(authCtx.tenantId.toString()))
  }

  private fun mayExportUsers(authCtx: AuthorizationContext): Boolean {
    // Export permission on the PEOPLE app grants the export flag.
    return authCtx.may(Role.exportApp(CoreApp.PEOPLE, authCtx.tenantId.getId()))
  }

  @PostMapping(path = ["/link"])
  @Operation(summary = "Creates a link pointing to an external resource")
  fun createExternalLink(
      authCtx: AuthorizationContext, @RequestBody createLinkDto: CreateLinkDto
  ): ExternalLinkId {
    // Returns the new link's id. The tenant is taken from the auth context, so a caller can only
    // add links to their own tenant.
    return configApplicationService.createExternalLink(
        authCtx.tenantId, createLinkDto, authCtx)
  }

  @GetMapping(path = ["/links"])
  @Operation(summary = "List all configured external links on a tenant")
  fun getExternalLinks(
      authCtx: AuthorizationContext
  ): List<ExternalLinkConfig> {
    // Returns the links as the service provides them; config() uses this same call to set its
    // external-links flag.
    return configApplicationService.getExternalLinks(
        authCtx.tenantId, authCtx)
  }

  // This DELETE takes the ids in the request body. An empty list reaches the service unchanged.
  @DeleteMapping(path = ["/links"])
  @Operation(summary = "Delete all the given external links on the given tenant")
  fun deleteExternalLinks(
      authCtx: AuthorizationContext,
      @RequestBody linkIds: List<ExternalLinkId>
  ) {
    configApplicationService.deleteExternalLinks(
        authCtx.tenantId, linkIds, authCtx)
  }
}

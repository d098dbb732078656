/*
 * Exposes maintenance and per-tenant feature switches under /internal, and @Hidden keeps them out
 * of the generated OpenAPI description. Each handler makes exactly one call: it publishes an
 * event, triggers a search reindex, reads or writes a tenant flag through ConfigService, or
 * resolves a tenant group through UserGroupService. The controller keeps no state of its own. The
 * two nested data classes only wrap a flag so it can be returned as a JSON reply.
 */
package de.braretix.people.controller

import de.braretix.people.business.event.InternalPublishAllUsergroupsEvent
import de.braretix.people.business.search.SearchService
import de.braretix.people.business.usergroup.UserGroupService
import de.braretix.people.config.ConfigService
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import io.swagger.v3.oas.annotations.Hidden
import org.springframework.context.ApplicationEventPublisher
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

/**
 * REST Controller for People Releated internal endpoints.
 */
@RestController
@RequestMapping("/internal")
@Hidden
class InternalPeopleController(
  private val userGroupService: UserGroupService,
  private val searchService: SearchService,
  private val applicationEventPublisher: ApplicationEventPublisher,
  private val configService: ConfigService
) {

  @PostMapping("publish/groups")
  fun publishUserGroups() {
    // Hands the work to the event publisher instead of calling a service, so the listeners
    // registered for this event type do the publishing. The controller passes itself as the event
    // source.
    applicationEventPublisher.publishEvent(InternalPublishAllUsergroupsEvent(this))
  }

  @PostMapping("reindex/groups")
  fun reindexUserGroups() {
    searchService.reindexAllGroups()
  }

  @PostMapping("reindex/justsocial/profiles")
  fun reindexJustSocialProfiles() {
    searchService.reindexJustSocialProfiles()
  }

  @PostMapping("reindex/justsocial/usergroups")
  fun reindexJustSocialUserGroups() {
    searchService.reindexJustSocialUserGroups()
  }

  @PostMapping("status")
  fun status() {
    // This endpoint does nothing
  }

  @GetMapping("version", produces = [MediaType.TEXT_PLAIN_VALUE])
  fun version(): String {
    // A constant in the code, so the reported value changes only when this literal is edited. It
    // is served as text/plain rather than as JSON.
    return "24.10.13-4232"
  }

  @GetMapping("/{tenantId}/allUsersGroup")
  fun getAllTenantUsersGroup(@PathVariable tenantId: TenantId): UserGroupId {
    // The path segment is bound to TenantId before this call, and the returned id becomes the
    // whole response body.
    return userGroupService.createOrGetAllTenantUsersGroup(tenantId)
  }

  @GetMapping("/userGroupMembershipChecksum", produces = [MediaType.TEXT_PLAIN_VALUE])
  fun getUserGroupMembershipChecksum(): String {
    return userGroupService.getUserGroupMembershipChecksum()
  }

  @GetMapping("/{tenantId}/birthdayList")
  fun getBirthdayListConfig(@PathVariable tenantId: TenantId): BirthdayListConfig {
    // Wrapping the boolean makes the reply a JSON object with an enabled field rather than a bare
    // true or false.
    return BirthdayListConfig(configService.isBirthdayListEnabled(tenantId))
  }

  @PostMapping("/{tenantId}/birthdayList/enable")
  fun enableBirthdayList(@PathVariable tenantId: TenantId) {
    // Enable and disable are separate routes that each pass a fixed value, so repeating a call
    // simply writes the same flag again.
    configService.setBirthdayListEnabled(tenantId, true)
  }

  @PostMapping("/{tenantId}/birthdayList/disable")
  fun disableBirthdayList(@PathVariable tenantId: TenantId) {
    configService.setBirthdayListEnabled(tenantId, false)
  }

  @GetMapping("/{tenantId}/absence")
  fun getAbsenceConfig(@PathVariable tenantId: TenantId): AbsenceConfig {
    // Same wrapping as the birthday-list flag, and it reads the absence setting for the path
    // tenant.
    return AbsenceConfig(configService.isAbsenceEnabled(tenantId))
  }

  @PostMapping("/{tenantId}/absence/enable")
  fun enableAbsence(@PathVariable tenantId: TenantId) {
    configService.setAbsenceEnabled(tenantId, true)
  }

  @PostMapping("/{tenantId}/absence/disable")
  fun disableAbsence(@PathVariable tenantId: TenantId) {
    configService.setAbsenceEnabled(tenantId, false)
  }


  /**
   * Response wrappers only; they have no behaviour beyond the generated data-class members.
   */
  data class BirthdayListConfig(val enabled: Boolean)
  data class AbsenceConfig(val enabled: Boolean)
}

/*
 * Serves the api/profiles endpoints: profile listing and search with paging, a CSV export streamed
 * into the HTTP response, the tenant's search configuration, single profiles and their groups,
 * birthday reminders and the birthday list, and absence information. Every handler receives the
 * AuthorizationContext and passes it to one of three application services. Apart from a shared
 * timestamp formatter, the controller holds no state. Each absence endpoint first asks
 * ConfigApplicationService whether the feature is on and throws UnsupportedFeatureException if it
 * is not, so that check has to stay ahead of the delegation.
 */
package de.braretix.people.controller

import com.google.common.base.Strings
import de.braretix.people.application.ConfigApplicationService
import de.braretix.people.application.ProfileApplicationService
import de.braretix.people.application.SearchApplicationService
import de.braretix.people.application.model.AbsenceInformation
import de.braretix.people.application.model.ProfileSearchModel
import de.braretix.people.application.model.ProfileSearchResult
import de.braretix.people.application.model.SearchFilterModel
import de.braretix.people.authorization.AuthorizationContext
import de.braretix.people.business.profile.model.BirthdayProfile
import de.braretix.people.business.profile.model.Profile
import de.braretix.people.business.usergroup.model.UserGroup
import de.braretix.people.config.UnsupportedFeatureException
import de.braretix.people.controller.model.PagedResultModel
import de.braretix.people.controller.model.ProfileAttributeSearchConfigurationDto
import de.braretix.people.model.PagedResult
import de.braretix.people.model.ProfileId
import de.braretix.people.model.UserGroupId
import jakarta.servlet.http.HttpServletResponse
import java.io.BufferedOutputStream
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Optional
import org.springframework.format.annotation.DateTimeFormat
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("api/profiles")
class ProfileController(private val searchApplicationService: SearchApplicationService,
                        private val profileApplicationService: ProfileApplicationService,
                        private val configApplicationService: ConfigApplicationService) {

  @GetMapping
  fun getProfiles(authCtx: AuthorizationContext,
                  @RequestParam(value = "query", required = false) query: String?,
                  @RequestParam(value = "contextGroupId", required = false) contextGroupId: UserGroupId?,
                  @RequestParam(value = "offset", defaultValue = "0") offset: Int,
                  @RequestParam(value = "limit", defaultValue = "50") limit: Int): PagedResult<ProfileSearchResult> {
    // A missing query becomes an empty string through nullToEmpty, the search filters become an
    // empty list, and the facet filter and the sixth argument are null. Unlike the POST variant,
    // this returns PagedResult without converting it to PagedResultModel, so the two routes can
    // produce different JSON shapes.
    return searchApplicationService.allProfiles(authCtx, Strings.nullToEmpty(query), emptyList(), null, contextGroupId, null, offset, limit)
  }

  @PostMapping
  fun searchProfiles(
    authCtx: AuthorizationContext,
    @RequestParam(value = "offset", defaultValue = "0") offset: Int,
    @RequestParam(value = "limit", defaultValue = "50") limit: Int,
    @RequestParam(value = "contextGroupId", required = false) contextGroupId: UserGroupId?,
    @RequestBody(required = false) requestSearchModel: ProfileSearchModel?
  ): PagedResultModel<ProfileSearchResult> {
    // The body is optional, and when it is absent ProfileSearchModel.EMPTY stands in, so the
    // fields below are read without null checks.
    val profileSearchModel = Optional.ofNullable(requestSearchModel).orElse(ProfileSearchModel.EMPTY)
    val searchString = profileSearchModel.searchString
    val searchFilter = profileSearchModel.searchFilter
    // This is the same service call as the GET route, but the filters and facets come from the
    // body. contextGroupId still comes from the query string.
    val result = searchApplicationService.allProfiles(authCtx, searchString, searchFilter,
      profileSearchModel.facetFilter, contextGroupId, null, offset, limit)
    return result.toPagedResultModel()
  }

  @GetMapping("/export")
  fun exportProfiles(
    authCtx: AuthorizationContext,
    @RequestParam("locale") locale: String,
    @RequestParam(value = "groupId", required = false) groupId: UserGroupId?,
    @RequestParam(value = "query", required = false) query: String?,
    @RequestParam(value = "searchFilters", required = false) searchFilters: List<SearchFilterModel>?,
    response: HttpServletResponse
  ) {
    // The tenant is taken from the authorization context, not from any request parameter.
    val tenantId = authCtx.tenantId
    val pagedResultInputStream =
      searchApplicationService.exportProfiles(authCtx, tenantId, query.orEmpty(), searchFilters.orEmpty(), groupId, locale)
    // LocalDateTime.now() uses the server's default zone, so the stamp in the file name follows
    // the server clock rather than the client's.
    val now = LocalDateTime.now()
    response.setHeader("Content-Disposition", "attachment; filename=\"" + DATE_TIME_FORMATTER.format(now) + "_people_export.csv\"")
    response.setHeader("Content-Type", "text/csv")
    response.setHeader("Content-Transfer-Encoding", "binary")

    // Both use blocks close their streams even if copying throws. The inner block closes the
    // buffered wrapper and, through it, the response output stream.
    pagedResultInputStream.use {
      BufferedOutputStream(response.outputStream).use { bos ->
        val buf = ByteArray(1024)
        var len: Int
        // read returns -1 at the end of the stream, which ends the loop. For example, a 2500-byte
        // export is copied as 1024, then 1024, then 452 bytes.
        while ((pagedResultInputStream.read(buf).also { len = it }) > 0) {
          bos.write(buf, 0, len)
          // Flushing after every chunk pushes each kilobyte to the client at once, instead of
          // letting it sit in BufferedOutputStream's internal buffer.
          bos.flush()
        }
      }
    }

    // Asks the container to commit any response data it still holds.
    response.flushBuffer()
  }

  @GetMapping("/searchConfig")
  fun getSearchConfiguration(authCtx: AuthorizationContext): List<ProfileAttributeSearchConfigurationDto> {
    val tenantId = authCtx.tenantId
    // Each search configuration is mapped to a DTO in the same order. The optional searchField is
    // reduced to its id, or to null when it is empty.
    return searchApplicationService.getSearchConfiguration(authCtx, tenantId)
      .map { c ->
        ProfileAttributeSearchConfigurationDto(
          c.name,
          c.isVisibleOnBadge,
          c.isSearchable,
          c.isFacetable,
          c.isClickable,
          c.searchField.map { it.id }.orElse(null),
          c.isSearchInFacetsSupported,
          c.isTranslated
        )
      }
  }

  @GetMapping("/{profileId}")
  fun getProfile(authCtx: AuthorizationContext, @PathVariable profileId: ProfileId): Profile {
    return searchApplicationService.getProfile(authCtx, profileId)
  }

  @GetMapping("/{profileId}/groups")
  fun getProfileGroups(authCtx: AuthorizationContext, @PathVariable profileId: ProfileId): Set<UserGroup> {
    // The profile's groups come back as a Set, so the body holds no duplicate UserGroup entries.
    return searchApplicationService.getProfileGroups(authCtx, profileId)
  }

  @PostMapping("/birthdayList/reminder/{reminderProfileId}")
  fun saveBirthdayReminderForProfile(authCtx: AuthorizationContext, @PathVariable reminderProfileId: ProfileId) {
    // Saving and deleting share this path: POST stores the reminder and DELETE removes it, both
    // for the path profile within the caller's context.
    profileApplicationService.saveBirthdayReminderForProfile(authCtx, reminderProfileId)
  }

  @DeleteMapping("/birthdayList/reminder/{reminderProfileId}")
  fun deleteBirthdayReminderForProfile(authCtx: AuthorizationContext, @PathVariable reminderProfileId: ProfileId) {
    profileApplicationService.deleteBirthdayReminderForProfile(authCtx, reminderProfileId)
  }

  @GetMapping("/birthdayList")
  fun getBirthdayProfiles(
    authCtx: AuthorizationContext,
    @RequestParam("currentDate") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) currentDate: LocalDate,
    @RequestParam(value = "offset", defaultValue = "0") offset: Int,
    @RequestParam(value = "limit", defaultValue = "50") limit: Int
  ): PagedResult<BirthdayProfile> {
    // currentDate must be an ISO date in yyyy-MM-dd form. The service gets the client's date
    // rather than reading the server clock.
    return searchApplicationService.getBirthdayList(authCtx, currentDate, offset, limit)
  }

  @GetMapping("/{profileId}/absence")
  fun getAbsenceInformation(authCtx: AuthorizationContext, @PathVariable profileId: ProfileId): AbsenceInformation {
    // When the tenant's absence flag is off, the call fails here before any profile data is read.
    if (!configApplicationService.isAbsenceEnabled(authCtx)) {
      throw UnsupportedFeatureException("Feature is not enabled")
    }

    return profileApplicationService.getAbsenceInformation(authCtx, profileId)
  }

  @PostMapping("/{profileId}/absence")
  fun changeAbsenceInformation(
    authCtx: AuthorizationContext,
    @PathVariable profileId: ProfileId,
    @RequestBody absenceInformation: AbsenceInformation
  ): AbsenceInformation {
    // The same guard runs before the write, so nothing is changed while the feature is disabled.
    if (!configApplicationService.isAbsenceEnabled(authCtx)) {
      throw UnsupportedFeatureException("Feature is not enabled")
    }

    return profileApplicationService.changeAbsenceInformation(authCtx, profileId, absenceInformation)
  }

  @PostMapping("/absence")
  fun getAbsenceInformation(
    authCtx: AuthorizationContext,
    @RequestBody profileIds: Set<ProfileId>
  ): Map<ProfileId, AbsenceInformation> {
    if (!configApplicationService.isAbsenceEnabled(authCtx)) {
      throw UnsupportedFeatureException("Feature is not enabled")
    }

    // The reply maps each requested profile id to its absence information.
    return profileApplicationService.getAbsenceInformation(authCtx, profileIds)
  }

  companion object {
    /**
     * DateTimeFormatter is immutable, so one instance serves all requests. Here uuuu is the year,
     * so the name starts with eight digits, an underscore and six digits.
     */
    private val DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("uuuuMMdd_HHmmss")
  }
}

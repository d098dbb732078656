/*
 * Application-layer entry point for profile search: each public method checks the caller's roles
 * through AuthorizationContext, then delegates to SearchService and turns raw hits into full
 * profiles through ProfileService. Incoming filter models are resolved against an index of
 * searchService.searchableFields, so an unknown field id fails with IllegalArgumentException
 * before any search runs. CSV export builds a header from five fixed attributes plus badge-visible
 * configured ones, then gives ProfileCsvInputStream a function that fetches one page of
 * EXPORT_PAGE_LIMIT profiles per offset. Lookups and the birthday list pass the caller's search
 * roles to SearchService to limit which profiles are returned.
 */
package de.braretix.people.application

import com.google.common.collect.Maps
import de.braretix.people.application.model.FacetFilterModel
import de.braretix.people.application.model.ProfileCsvInputStream
import de.braretix.people.application.model.ProfileSearchResult
import de.braretix.people.application.model.SearchFilterModel
import de.braretix.people.application.utils.JustCsvUtils
import de.braretix.people.application.utils.PagedResults
import de.braretix.people.authorization.AuthorizationContext
import de.braretix.people.authorization.models.StaticAction
import de.braretix.people.business.externallink.ExternalLinkService
import de.braretix.people.business.profile.ProfileAttributeTranslationService
import de.braretix.people.business.profile.ProfileService
import de.braretix.people.business.profile.model.BirthdayProfile
import de.braretix.people.business.profile.model.Profile
import de.braretix.people.business.profile.model.ProfileAttributeConfig
import de.braretix.people.business.search.SearchService
import de.braretix.people.business.search.model.FacetFilter
import de.braretix.people.business.search.model.SearchField
import de.braretix.people.business.search.model.SearchFilter
import de.braretix.people.business.search.solr.model.SearchModel
import de.braretix.people.business.usergroup.UserGroupService
import de.braretix.people.business.usergroup.model.UserGroup
import de.braretix.people.exceptions.NotFoundException
import de.braretix.people.model.PagedResult
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import de.braretix.people.utils.mapToSet
import de.braretix.permission.client.model.CoreApp
import de.braretix.permission.client.model.Role
import java.time.LocalDate
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

/**
 * Spring singleton whose only fields are injected services, so it keeps no per-request state
 * between calls.
 */
@Service
class SearchApplicationService @Autowired constructor(
    private val searchService: SearchService,
    private val profileService: ProfileService,
    private val userGroupService: UserGroupService,
    private val externalLinkService: ExternalLinkService,
    private val profileAttributeTranslationService: ProfileAttributeTranslationService,
) {

    /**
     * Validates filters and facet before searching, so a bad id aborts the request without
     * querying.
     */
    fun allProfiles(
        authCtx: AuthorizationContext,
        searchString: String,
        searchFilterModel: List<SearchFilterModel>,
        facetFilterModel: FacetFilterModel?,
        contextGroupId: UserGroupId?,
        groupId: UserGroupId?,
        offset: Int,
        limit: Int,
    ): PagedResult<ProfileSearchResult> {
        // With a group, the caller needs READ on that group; otherwise the tenant-wide read role
        // is required.
        if (groupId != null) {
            authCtx.check(StaticAction.READ, groupId)
        } else {
            authCtx.check(Role.read(authCtx.tenantId.asString()))
        }
        // Maps.uniqueIndex keys fields by id and throws IllegalArgumentException if two searchable
        // fields share an id.
        val searchableFields = Maps.uniqueIndex(searchService.searchableFields, SearchField::id)
        val searchFilter = searchFilterModel.map { SearchFilter(getValidSearchableField(searchableFields, it.id), it.values) }
        val facetFilter = getValidFacetFilter(facetFilterModel, searchableFields)
        val configuredLinks = externalLinkService.getConfiguredLinks(authCtx.tenantId)
        // The group listing is used only for a plain group browse: groupId set, empty search
        // string, no filters and no facet. For example, groupId G with searchString "" takes this
        // branch, while "an" with G goes through the full search restricted to G.
        val profiles = if (groupId != null && searchString.isEmpty() && searchFilter.isEmpty() && facetFilter == null) {
            // The boolean tells the group listing whether the caller holds the tenant manager
            // role.
            searchService.profilesInUserGroup(groupId, offset, limit, authCtx.may(Role.manager(authCtx.tenantId.toString())))
        } else {
            searchService.allProfiles(authCtx.tenantId, searchString, searchFilter, authCtx.searchRoles(), facetFilter, groupId, offset, limit)
        }
        // Each hit is expanded with the tenant's configured external links and flagged by whether
        // its group ids include contextGroupId.
        return PagedResults.map(profiles) { ProfileSearchResult(profileService.getProfile(it, configuredLinks), it.userGroupIds.contains(contextGroupId)) }
    }

    /**
     * Visibility comes from the caller's search roles passed to birthdayList.
     */
    fun getBirthdayList(authCtx: AuthorizationContext, currentDate: LocalDate, offset: Int, limit: Int): PagedResult<BirthdayProfile> {
        val birthdayProfiles = searchService.birthdayList(authCtx.tenantId, currentDate, authCtx.searchRoles(), offset, limit)
        // Reminder lookup covers only the ids on the current page, not the whole result.
        val activeReminderProfileIds = profileService.getBirthdayReminderProfiles(authCtx.profileId, birthdayProfiles.rows.mapToSet { it.id })
        // Rows for which toBirthdayProfile returns null are dropped, so a page can hold fewer than
        // limit entries.
        return birthdayProfiles.mapNotNull { BirthdayProfile.toBirthdayProfile(it, activeReminderProfileIds) }
    }

    fun exportProfiles(
        authCtx: AuthorizationContext,
        tenantId: TenantId,
        searchString: String,
        searchFilterModel: List<SearchFilterModel>,
        groupId: UserGroupId?,
        locale: String,
    ): ProfileCsvInputStream {
        // The export role is checked against the tenantId argument, not the context's own tenant.
        authCtx.check(Role.exportApp(CoreApp.PEOPLE, tenantId.id))
        val profileAttributeConfigs = getAttributeConfigList()
        val headerRow = getTranslatedHeaderRow(locale, profileAttributeConfigs)
        val searchableFields = Maps.uniqueIndex(searchService.searchableFields, SearchField::id)
        val searchFilter = searchFilterModel.map { SearchFilter(getValidSearchableField(searchableFields, it.id), it.values) }
        val configuredLinks = externalLinkService.getConfiguredLinks(tenantId)

        // Captures the validated filters, search string and group; each call reruns the search at
        // the given offset with no facet and a fixed page size, then loads full profiles.
        fun pageSupplier(offset: Int): PagedResult<Profile> =
            PagedResults.map(
                searchService.allProfiles(tenantId, searchString, searchFilter, authCtx.searchRoles(), null, groupId, offset, EXPORT_PAGE_LIMIT)
            ) { profileService.getProfile(it, configuredLinks) }

        // The header row, column configs and page size are fixed here; rows come only from
        // pageSupplier.
        return ProfileCsvInputStream(headerRow, ::pageSupplier, profileAttributeConfigs, EXPORT_PAGE_LIMIT.toLong())
    }

    /**
     * Each attribute name is replaced by its translation for the locale, or kept as is when none
     * exists, then CSV-escaped and joined with ';'. Example: without a translation, a column named
     * TITLE stays TITLE in the header.
     */
    private fun getTranslatedHeaderRow(locale: String, profileAttributeConfigs: List<ProfileAttributeConfig>): String {
        val translatedAttributes = profileAttributeTranslationService.getTranslatedAttributes(locale)
        return profileAttributeConfigs.map { it.name }
            .map { name -> translatedAttributes.getOrDefault(name, name) }
            .map(JustCsvUtils::csvEscape)
            .joinToString(";")
    }

    /**
     * Column order is the five fixed attributes first, then configured attributes that are visible
     * on the badge. A configured attribute whose name matches one of the fixed five, e.g.
     * LAST_NAME, is skipped so it appears once.
     */
    private fun getAttributeConfigList(): List<ProfileAttributeConfig> {
        val configList = mutableListOf<ProfileAttributeConfig>()
        configList.add(ProfileAttributeConfig.TITLE)
        configList.add(ProfileAttributeConfig.FIRST_NAME)
        configList.add(ProfileAttributeConfig.LAST_NAME)
        configList.add(ProfileAttributeConfig.ADDITIONAL_TITLE)
        configList.add(ProfileAttributeConfig.ACTIVE)
        // The filter is evaluated before addAll runs, so names are compared only against the five
        // fixed entries.
        configList.addAll(searchService.searchConfiguration.filter { it.isVisibleOnBadge && configList.stream().noneMatch { p -> p.name == it.name } })
        return configList
    }

    private fun getValidFacetFilter(
        facetFilter: FacetFilterModel?,
        searchableFields: Map<String, SearchField>,
    ): FacetFilter? {
        if (facetFilter == null) {
            return null
        }
        // The facet field must exist among searchable fields, or IllegalArgumentException is
        // thrown here.
        val facetFilterField = getValidSearchableField(searchableFields, facetFilter.searchFieldId)

        // An empty configuration or a non-facetable field yields an empty Optional.
        val facetableSearchConfiguration = searchService.getSearchConfiguration(facetFilterField).filter { it.isFacetable }
        // Facet search must also be supported; otherwise require throws IllegalArgumentException
        // naming the id.
        require(facetableSearchConfiguration.filter { it.isSearchInFacetsSupported }.isPresent) { "Invalid facet filter id " + facetFilter.searchFieldId }

        return FacetFilter(facetFilterField, facetFilter.value)
    }

    /**
     * Shared id lookup for filters and facets; a missing id throws rather than being ignored.
     */
    private fun getValidSearchableField(searchFields: Map<String, SearchField>, searchFieldId: String): SearchField =
        searchFields[searchFieldId] ?: throw IllegalArgumentException("Invalid search field id: $searchFieldId")

    fun allProfilesAndUserGroups(
        authCtx: AuthorizationContext,
        tenantId: TenantId,
        searchString: String,
        offset: Int,
        limit: Int,
    ): PagedResult<SearchModel> {
        // Tenant read role is required; result visibility is further narrowed by search roles.
        authCtx.check(Role.read(tenantId.asString()))

        return searchService.allProfilesAndUserGroups(tenantId, searchString, authCtx.searchRoles(), offset, limit)
    }

    fun searchInNames(
        authCtx: AuthorizationContext,
        tenantId: TenantId,
        searchString: String,
        types: Set<String>,
        offset: Int,
        limit: Int,
    ): PagedResult<SearchModel> {
        authCtx.check(Role.read(tenantId.asString()))

        // The types set is passed through to SearchService unchanged.
        return searchService.searchInNames(tenantId, searchString, authCtx.searchRoles(), types, offset, limit)
    }

    fun getProfile(
        authCtx: AuthorizationContext,
        profileId: ProfileId,
    ): Profile {
        // A profile hidden by the caller's search roles is reported as not found, same as a
        // missing one.
        val profile = searchService.findProfile(profileId, authCtx.searchRoles()) ?: throw NotFoundException("Profile not found", profileId.asString())
        return profileService.getProfile(profile)
    }

    fun getProfileGroups(authCtx: AuthorizationContext, profileId: ProfileId): Set<UserGroup> {
        val profile = searchService.findProfile(profileId, authCtx.searchRoles()) ?: throw NotFoundException("Profile not found", profileId.asString())
        // One read role is built per group of the profile and only those the caller holds are
        // kept. Example: a held role whose text ends in "@" followed by a group id yields that id;
        // text without '@' has indexOf -1, so the whole string is parsed, and a parse failure
        // drops the entry.
        val groupIds = authCtx.filterRoles(profile.userGroupIds.map { Role.read(it.asString()) }).mapNotNull { role ->
            try {
                // the group id is the part of the role string after '@'
                UserGroupId.parse(role.toString().let { it.substring(it.indexOf('@') + 1) })
            } catch (ex: IllegalArgumentException) {
                null
            }
        }.toSet()
        // Groups marked as containing all tenant users are left out of the result.
        return userGroupService.getUserGroups(groupIds).values.filter { !it.isAllTenantUsers }.toSet()
    }

    fun getSearchConfiguration(authCtx: AuthorizationContext, tenantId: TenantId): List<ProfileAttributeConfig> {
        authCtx.check(Role.read(tenantId.asString()))
        // Returns the full configuration, including attributes not visible on badges.
        return searchService.searchConfiguration
    }

    companion object {
        /**
         * Rows fetched per search call during CSV export.
         */
        private const val EXPORT_PAGE_LIMIT = 200
    }
}

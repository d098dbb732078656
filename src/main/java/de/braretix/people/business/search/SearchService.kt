/*
 * Runs the searches in memory over the tenant's stored rows, then sorts and pages the result.
 * Profile queries start from visibleProfiles, which converts rows with toProfile and keeps those
 * the caller's read roles allow. Word, filter and group conditions follow, then facets and
 * sorting, and page slices the rows while reporting the total count. The reindex methods load JSON
 * lists from the social URL, store them, and recompute each profile's groups from the groups'
 * member lists.
 */
package de.braretix.people.business.search

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.common.collect.ImmutableMultimap
import de.braretix.people.business.profile.model.Profile
import de.braretix.people.business.profile.model.ProfileAttributeConfig
import de.braretix.people.business.search.model.FacetFilter
import de.braretix.people.business.search.model.SearchField
import de.braretix.people.business.search.model.SearchFilter
import de.braretix.people.business.search.solr.model.SearchModel
import de.braretix.people.model.PagedResult
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import de.braretix.people.persistence.ProfileRepository
import de.braretix.people.persistence.UserGroupRepository
import de.braretix.people.persistence.model.DbProfile
import de.braretix.people.persistence.model.DbUserGroup
import de.braretix.permission.client.model.Role
import java.net.URL
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Optional
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Searches the Profile and UserGroup rows, which serve as the search index, and fills them from the
 * social platform.
 */
@Service
class SearchService(
    private val profileRepository: ProfileRepository,
    private val userGroupRepository: UserGroupRepository,
    private val objectMapper: ObjectMapper,
    properties: SearchConfigurationProperties,
    @Value("\${just.people.social.url}") private val socialUrl: String
) {
    val searchConfiguration: List<ProfileAttributeConfig> = properties.attributes

    val searchableFields: List<SearchField> = searchConfiguration.mapNotNull { it.searchField.orElse(null) }

    /**
     * Sorts by lastName, then firstName, in case-sensitive order with a missing name first. So
     * Zimmer precedes van Berg, because uppercase sorts before lowercase.
     */
    private val byName = compareBy<Profile>(
        { it.attributes[ProfileAttributeConfig.LAST_NAME.name] },
        { it.attributes[ProfileAttributeConfig.FIRST_NAME.name] }
    )

    /**
     * Returns the first configuration whose derived field equals the given one. Attributes that
     * are neither searchable nor facetable never match.
     */
    fun getSearchConfiguration(field: SearchField): Optional<ProfileAttributeConfig> =
        Optional.ofNullable(searchConfiguration.firstOrNull { it.searchField.orElse(null) == field })

    fun allProfiles(
        tenantId: TenantId,
        searchString: String,
        searchFilter: List<SearchFilter>,
        roles: Set<Role>,
        facetFilter: FacetFilter?,
        groupId: UserGroupId?,
        offset: Int,
        limit: Int
    ): PagedResult<Profile> {
        // Splits "  Anna  Berg " into anna and berg. A blank string gives no words, so the word
        // condition keeps every profile.
        val words = searchString.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val searchedNames = searchConfiguration.filter { it.isSearchable }.map { it.name }
        // Each word must occur in some searchable attribute, not all in the same one: anna berg
        // matches firstName Anna with lastName Berg. Each search filter requires the attribute to
        // equal one of its values, so a missing attribute or an empty value list drops the
        // profile.
        val matches = visibleProfiles(tenantId, roles)
            .filter { p -> words.all { word -> searchedNames.any { p.attributes[it]?.lowercase()?.contains(word) == true } } }
            .filter { p -> searchFilter.all { p.attributes[it.field.id] in it.values } }
            .filter { p -> groupId == null || groupId in p.userGroupIds }
            .sortedWith(byName)
        // Facets cover all matches, not just the page. The facet filter narrows only its own
        // field's values by case-insensitive containment, so sal keeps Sales, and it never removes
        // matches.
        val facets = ImmutableMultimap.builder<String, String>()
        searchConfiguration.filter { it.isFacetable }.forEach { config ->
            val values = matches.mapNotNull { it.attributes[config.name] }.distinct().sorted()
            facets.putAll(config.name, values.filter { facetFilter?.field?.id != config.name || it.contains(facetFilter.value, true) })
        }
        return page(matches, offset, limit, facets.build())
    }

    /**
     * The group's profiles, only the active ones unless the caller is a manager.
     */
    fun profilesInUserGroup(groupId: UserGroupId, offset: Int, limit: Int, isManager: Boolean): PagedResult<Profile> {
        // A non-manager sees only profiles whose active attribute is exactly the text true, so a
        // missing attribute counts as inactive.
        val profiles = profileRepository.findByUserGroupIdsContains(groupId.id).map { toProfile(it) }
            .filter { isManager || it.attributes[ProfileAttributeConfig.ACTIVE.name] == "true" }
            .sortedWith(byName)
        return page(profiles, offset, limit)
    }

    /**
     * The visible profiles with a birthday, the nearest next birthday from the date first.
     */
    fun birthdayList(tenantId: TenantId, date: LocalDate, roles: Set<Role>, offset: Int, limit: Int): PagedResult<Profile> {
        val profiles = visibleProfiles(tenantId, roles)
            .filter { it.birthday != null }
            .sortedWith(compareBy<Profile> { daysToNextBirthday(it.birthday!!, date) }.then(byName))
        return page(profiles, offset, limit)
    }

    fun allProfilesAndUserGroups(tenantId: TenantId, searchString: String, roles: Set<Role>, offset: Int, limit: Int): PagedResult<SearchModel> =
        searchInNames(tenantId, searchString, roles, setOf(PROFILE_TYPE, USERGROUP_TYPE), offset, limit)

    fun searchInNames(
        tenantId: TenantId,
        searchString: String,
        roles: Set<Role>,
        types: Set<String>,
        offset: Int,
        limit: Int
    ): PagedResult<SearchModel> {
        // The display name joins whichever of first and last name are present, separated by a
        // space.
        val profiles = if (PROFILE_TYPE in types) {
            visibleProfiles(tenantId, roles).map {
                val name = listOfNotNull(it.attributes[ProfileAttributeConfig.FIRST_NAME.name], it.attributes[ProfileAttributeConfig.LAST_NAME.name])
                SearchModel(it.id.asString(), PROFILE_TYPE, name.joinToString(" "))
            }
        } else {
            emptyList()
        }
        val groups = if (USERGROUP_TYPE in types) {
            // A group is listed when the caller has read on the tenant or on that group itself.
            userGroupRepository.findByTenantId(tenantId.id)
                .filter { Role.read(tenantId.asString()) in roles || Role.read(UserGroupId(it.id).asString()) in roles }
                .map { SearchModel(UserGroupId(it.id).asString(), USERGROUP_TYPE, it.name) }
        } else {
            emptyList()
        }
        // Matches the search string anywhere in the name, ignoring case, so an empty string keeps
        // all. Profiles and groups are then mixed in one lowercase name order.
        val found = (profiles + groups).filter { it.name.contains(searchString, true) }.sortedBy { it.name.lowercase() }
        return page(found, offset, limit)
    }

    /**
     * Returns null both when no row exists and when the caller may not read the profile.
     */
    fun findProfile(profileId: ProfileId, roles: Set<Role>): Profile? =
        profileRepository.findById(profileId.id).map { toProfile(it) }.filter { isVisible(it, roles) }.orElse(null)

    /**
     * Sets each profile's groups from the groups' members.
     */
    @Transactional
    fun reindexAllGroups() {
        // Memberships come from the groups of every tenant. Each profile's set is replaced
        // outright, so a profile in no member list ends with an empty set.
        val groups = userGroupRepository.findAll()
        profileRepository.findAll().forEach { profile ->
            profile.userGroupIds = groups.filter { profile.id in it.memberIds }.map { it.id }.toSet()
        }
    }

    @Transactional
    fun reindexJustSocialProfiles() {
        // Saving first lets the regrouping see the new rows, and both steps run in this one
        // transaction.
        profileRepository.saveAll(readSocial<List<DbProfile>>("profiles.json"))
        reindexAllGroups()
    }

    @Transactional
    fun reindexJustSocialUserGroups() {
        userGroupRepository.saveAll(readSocial<List<DbUserGroup>>("usergroups.json"))
        reindexAllGroups()
    }

    private inline fun <reified T> readSocial(file: String): T =
        URL("${socialUrl.removeSuffix("/")}/$file").openStream().use { objectMapper.readValue(it) }

    private fun visibleProfiles(tenantId: TenantId, roles: Set<Role>): List<Profile> =
        profileRepository.findByTenantId(tenantId.id).map { toProfile(it) }.filter { isVisible(it, roles) }

    /**
     * Read on the tenant shows all its profiles. Otherwise, read on any one of the profile's
     * groups is enough.
     */
    private fun isVisible(profile: Profile, roles: Set<Role>): Boolean =
        Role.read(profile.tenantId.asString()) in roles || profile.userGroupIds.any { Role.read(it.asString()) in roles }

    private fun toProfile(row: DbProfile): Profile =
        Profile(ProfileId(row.id), TenantId(row.tenantId), row.attributes.toMap(), row.birthday, row.userGroupIds.map { UserGroupId(it) }.toSet())

    private fun daysToNextBirthday(birthday: LocalDate, date: LocalDate): Long {
        val thisYear = birthday.withYear(date.year)
        // A birthday yesterday counts toward next year, about 364 days away. withYear moves a
        // leap-day birthday to the last day of February in other years.
        val next = if (thisYear.isBefore(date)) birthday.withYear(date.year + 1) else thisYear
        return ChronoUnit.DAYS.between(date, next)
    }

    /**
     * 25 rows with offset 20 and limit 10 give 5 rows and a total of 25. A negative offset or
     * limit makes drop or take throw IllegalArgumentException, which ErrorHandler answers with
     * 400.
     */
    private fun <T> page(rows: List<T>, offset: Int, limit: Int, facets: ImmutableMultimap<String, String> = ImmutableMultimap.of()) =
        PagedResult(offset.toLong(), rows.size.toLong(), rows.drop(offset).take(limit), facets)

    companion object {
        private const val PROFILE_TYPE = "profile"
        private const val USERGROUP_TYPE = "usergroup"
    }
}

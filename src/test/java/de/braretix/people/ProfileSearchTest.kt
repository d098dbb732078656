/*
 * Tests profile search through the REST API and through SearchApplicationService directly. GET
 * searches take a query, paging and a context group, while POST takes field filters and a facet
 * search. The search field configuration, single profile reads limited by group visibility, and
 * the name search across profiles and groups are also covered. Profiles are saved straight into
 * the repository by add, where firstName and lastName override same-named attributes, and searches
 * are expected to find them at once.
 */
package de.braretix.people

import de.braretix.people.application.SearchApplicationService
import de.braretix.people.authorization.AuthorizationContext
import de.braretix.people.business.search.solr.model.SearchModel
import de.braretix.people.model.TenantId
import de.braretix.people.persistence.*
import de.braretix.people.persistence.model.*
import java.time.LocalDate
import java.util.UUID
import org.hamcrest.Matchers.contains
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.MediaType.APPLICATION_JSON
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.*

fun ProfileRepository.add(t: TenantId, first: String, last: String, vararg attrs: Pair<String, String>, birthday: LocalDate? = null, groups: Set<UUID> = setOf()) =
    save(DbProfile(PeopleTest.newProfileId(), t.id, mapOf(*attrs, "firstName" to first, "lastName" to last), birthday, groups)).id

class ProfileSearchTest : PeopleTest() {
    @Autowired lateinit var db: ProfileRepository
    @Autowired lateinit var groups: UserGroupRepository
    @Autowired lateinit var search: SearchApplicationService

    /**
     * Tenant read role, enough for searches and profile reads here.
     */
    val read get() = "read@" + tenant.asString()

    /**
     * all sets isAllTenantUsers.
     */
    fun group(name: String, all: Boolean = false) = groups.save(DbUserGroup(UUID.randomUUID(), tenant.id, name, all)).id

    @Test
    fun `get search`() {
        val g = group("Team")
        db.add(tenant, "Anna", "Berg")
        db.add(tenant, "Anne", "Bergmann", groups = setOf(g))
        db.add(tenant, "Carl", "Dorn", "department" to "Annex")
        // Both words must match, case aside: Anna Berg and Anne Bergmann do, Carl Dorn has "an"
        // only in his department and is left out; contextGroupId marks per row whether the profile
        // is in g.
        val find = get("/api/profiles").param("query", "AN berg").param("contextGroupId", "$g").signedIn(1, read)
        mvc.perform(find)
            .andExpect(jsonPath("$.totalCount").value(2))
            .andExpect(jsonPath("$.rows[*].profile.attributes.lastName").value(contains("Berg", "Bergmann")))
            .andExpect(jsonPath("$.rows[*].isInContextGroup").value(contains(false, true)))
        // param adds to the same builder, so this repeats the query with offset 1 and limit 1,
        // leaving only the second hit.
        mvc.perform(find.param("offset", "1").param("limit", "1"))
            .andExpect(jsonPath("$.offset").value(1))
            .andExpect(jsonPath("$.rows[*].profile.attributes.firstName").value(contains("Anne")))
        // Without the tenant read role the search is forbidden.
        mvc.perform(get("/api/profiles").signedIn(1)).andExpect(status().isForbidden)
    }

    @Test
    fun `post search with filters and facets`() {
        // Four Berg profiles with department and location, plus a Dorn one the text search must
        // skip.
        listOf("Anna Sales Bonn", "Bert Legal Koeln", "Carl IT Bonn", "Erik HR Essen").forEach {
            val (first, dep, loc) = it.split(" ")
            db.add(tenant, first, "Berg", "department" to dep, "location" to loc)
        }
        db.add(tenant, "Dora", "Dorn", "department" to "Sales", "location" to "Ulm")
        fun find(body: String?) = mvc.perform(post("/api/profiles").signedIn(1, read).apply { body?.let { contentType(APPLICATION_JSON).content(it) } })
        // berg finds the four Bergs and the department filter drops Erik's HR: 3 rows. facetFilter
        // does not cut rows; it narrows the department facet to values containing "al", giving
        // Legal and Sales but not IT, while the location facet lists only the 3 hits' values, so
        // Bonn appears once and Essen and Ulm not at all.
        find("""{"searchString":"berg","searchFilter":[{"id":"department","values":["Sales","Legal","IT"]}],"facetFilter":{"searchFieldId":"department","value":"AL"}}""")
            .andExpect(jsonPath("$.totalCount").value(3))
            .andExpect(jsonPath("$.rows[*].profile.attributes.firstName").value(contains("Anna", "Bert", "Carl")))
            .andExpect(jsonPath("$.facets.department").value(contains("Legal", "Sales")))
            .andExpect(jsonPath("$.facets.location").value(contains("Bonn", "Koeln")))
        // No body means no criteria: all five profiles.
        find(null).andExpect(jsonPath("$.totalCount").value(5))
        // A filter on an unknown field is a bad request.
        find("""{"searchFilter":[{"id":"nope","values":["x"]}]}""").andExpect(status().isBadRequest)
        // location is facetable but, per the search configuration, not searchable in its facets,
        // so a facet search on it is a bad request.
        find("""{"facetFilter":{"searchFieldId":"location","value":"B"}}""").andExpect(status().isBadRequest)
    }

    @Test
    fun `search configuration`() {
        // JSONPath filter picking the names of fields whose flag is true.
        fun names(flag: String) = jsonPath("$[?(@.$flag == true)].name")
        // Eight fields in order, four without a searchFieldId; only department allows a search
        // inside its facet values.
        mvc.perform(get("/api/profiles/searchConfig").signedIn(1, read))
            .andExpect(jsonPath("$[*].searchFieldId").value(contains(null, "firstName", "lastName", null, null, "department", "location", null)))
            .andExpect(names("isSearchable").value(contains("firstName", "lastName", "department")))
            .andExpect(names("isFacetable").value(contains("department", "location")))
            .andExpect(names("isSearchInFacetsSupported").value(contains("department")))
    }

    @Test
    fun `profile with links and groups when visible`() {
        val g = group("A")
        val all = group("All", true)
        // Anna is in A, B and the all-users group.
        val seen = db.add(tenant, "Anna", "Berg", groups = setOf(g, group("B"), all))
        // Adds a tenant link, which then appears in the profile's externalLinks.
        mvc.perform(post("/api/config/link").signedIn(1, "manage@" + tenant.asString()).contentType(APPLICATION_JSON).content("""{"uri":"u","description":"Wiki"}"""))
        // The caller reads A and All but not B, and has no tenant read role.
        val roles = arrayOf("read@USERGROUP,$g", "read@USERGROUP,$all")
        // Both the PROFILE,<id> form and a bare id are accepted in the path.
        mvc.perform(get("/api/profiles/PROFILE,$seen").signedIn(1, *roles))
            .andExpect(jsonPath("$.attributes.firstName").value("Anna"))
            .andExpect(jsonPath("$.externalLinks[*].description").value(contains("Wiki")))
        // Only A is listed: B is not readable, and the all-users group is left out although it is
        // readable.
        mvc.perform(get("/api/profiles/$seen/groups").signedIn(1, *roles)).andExpect(jsonPath("$[*].name").value(contains("A")))
        // Bert is in no group the caller reads, so he is reported as not found rather than
        // forbidden.
        mvc.perform(get("/api/profiles/${db.add(tenant, "Bert", "Berg")}").signedIn(1, *roles)).andExpect(status().isNotFound)
        // An id without a profile is 404 as well, even with tenant read.
        mvc.perform(get("/api/profiles/${newProfileId()}").signedIn(1, read)).andExpect(status().isNotFound)
    }

    @Test
    fun `search in names`() {
        val g = group("Sternwarte")
        val p = db.add(tenant, "Mia", "Stern")
        db.add(tenant, "Otto", "Berg")
        // Built from the same claims a JWT carries, to call the service directly.
        val ctx = AuthorizationContext(mapOf("tenant" to "${tenant.id}", "profile" to 1, "roles" to listOf(read)))
        // Ster matches Mia Stern and the group Sternwarte, profile first, but not Otto Berg; each
        // hit carries its typed id, a kind and a display name.
        assertEquals(
            listOf(SearchModel("PROFILE,$p", "profile", "Mia Stern"), SearchModel("USERGROUP,$g", "usergroup", "Sternwarte")),
            search.allProfilesAndUserGroups(ctx, tenant, "Ster", 0, 9).rows
        )
        // Limiting the kinds to usergroup leaves only the group.
        assertEquals(listOf("Sternwarte"), search.searchInNames(ctx, tenant, "Ster", setOf("usergroup"), 0, 9).rows.map { it.name })
    }
}

/*
 * Tests the config endpoint and the tenant settings it reports. External links are kept per tenant
 * and need manage to create or delete. The birthday-list and absence flags are switched by
 * tokenless internal endpoints. Requests are signed for the instance's profile and a chosen
 * tenant, so a test can act in two tenants.
 */
package de.braretix.people

import de.braretix.people.model.TenantId
import org.junit.jupiter.api.Test
import org.springframework.http.MediaType.APPLICATION_JSON
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.*

class ConfigTest : PeopleTest() {
    // JUnit creates a new instance per test method, so each test has its own caller profile.
    private val profile = newProfileId()
    private fun read(t: TenantId = tenant) = "read@" + t.asString()
    private fun manage(t: TenantId = tenant) = "manage@" + t.asString()

    // Signs with the given tenant instead of the default, which lets a test act in a second
    // tenant.
    private fun MockHttpServletRequestBuilder.by(t: TenantId, vararg roles: String) =
        header("X-Auth-Token", jwt(profile, *roles, tenantId = t)).contentType(APPLICATION_JSON)

    private val link = """{"uri":"u","description":"d"}"""

    // The new id comes back as a JSON string, so trim drops its quotes; creating needs manage on
    // the tenant it runs in.
    private fun createLink(t: TenantId = tenant, json: String = link): String =
        mvc.perform(post("/api/config/link").by(t, manage(t)).content(json))
            .andExpect(status().isOk).andReturn().response.contentAsString.trim('"')

    private fun links(t: TenantId = tenant) = mvc.perform(get("/api/config/links").by(t, read(t))).andExpect(status().isOk)

    @Test
    fun `config carries the caller, its permissions, the toggles and the tenant's settings`() {
        val export = "export@APP,PEOPLE," + tenant.asString()
        // Lenient comparison checks only the listed fields; isMayExportUsers is true in both calls
        // because both pass the export role, and isAbsenceEnabled stays false.
        fun config(json: String, vararg roles: String) = mvc.perform(get("/api/config").by(tenant, read(), *roles))
            .andExpect(content().json("""{"currentUser":"PROFILE,$profile","externalSearchUrl":"https://search.example.org/?q=",
                "externalSearchProfileFieldId":"lastName","isMayExportUsers":true,"isAbsenceEnabled":false,$json}"""))
        // With write on the app the caller may create user groups but not manage the tenant; no
        // link exists yet and the birthday list is off.
        config(""""isMayCreateUserGroups":true,"isMayManageTenant":false,"isExternalLinksConfigured":false,
            "isBirthdayListEnabled":false""", "write@APP,PEOPLE," + tenant.asString(), export)
        createLink()
        // Internal paths take the raw tenant UUID and no token.
        mvc.perform(post("/internal/${tenant.id}/birthdayList/enable")).andExpect(status().isOk)
        // Swapping write for manage flips both permissions, and the link and the enabled flag now
        // show up.
        config(""""isMayCreateUserGroups":false,"isMayManageTenant":true,"isExternalLinksConfigured":true,
            "isBirthdayListEnabled":true""", manage(), export)
    }

    @Test
    fun `a link needs manage and is stored escaped with its creator`() {
        // Read alone is forbidden.
        mvc.perform(post("/api/config/link").by(tenant, read()).content(link)).andExpect(status().isForbidden)
        val id = createLink(json = """{"uri":"https://e.org/?q=\"x\"","description":"Say \"hi\""}""")
        // Every slash and double quote in the stored uri and description comes back preceded by a
        // backslash, so Say "hi" is listed as Say \"hi\"; creator is the caller as a PROFILE id.
        links().andExpect(content().json("""[{"id":"$id","uri":"https:\\/\\/e.org\\/?q=\\\"x\\\"",
            "description":"Say \\\"hi\\\"","creator":"PROFILE,$profile"}]"""))
    }

    @Test
    fun `links are listed and deleted only within the caller's tenant`() {
        // A second tenant whose link must stay invisible and undeletable from the first.
        val other = TenantId.random()
        val mine = createLink()
        val theirs = createLink(other)
        links().andExpect(content().json("""[{"id":"$mine"}]"""))
        fun remove(ids: String) = mvc.perform(delete("/api/config/links").by(tenant, manage()).content(ids))
            .andExpect(status().isOk)
        // An empty id list deletes nothing.
        remove("[]")
        links().andExpect(content().json("""[{"id":"$mine"}]"""))
        // Sending both ids removes only this tenant's link; the other tenant still lists its own.
        remove("""["$mine","$theirs"]""")
        links().andExpect(content().json("[]"))
        links(other).andExpect(content().json("""[{"id":"$theirs"}]"""))
    }

    @Test
    fun `birthday list and absence flags switch independently`() {
        // Reads both flags from the internal endpoints.
        fun expect(birthdayList: Boolean, absence: Boolean) {
            mvc.perform(get("/internal/${tenant.id}/birthdayList")).andExpect(content().json("""{"enabled":$birthdayList}"""))
            mvc.perform(get("/internal/${tenant.id}/absence")).andExpect(content().json("""{"enabled":$absence}"""))
        }
        expect(false, false)
        // Each step flips one flag and the pair holds the expected (birthdayList, absence) state
        // after it, so a switch that touched the other flag would fail.
        for ((step, flags) in listOf("absence/enable" to (false to true), "birthdayList/enable" to (true to true),
                "absence/disable" to (true to false), "birthdayList/disable" to (false to false))) {
            mvc.perform(post("/internal/${tenant.id}/$step")).andExpect(status().isOk)
            expect(flags.first, flags.second)
        }
    }
}

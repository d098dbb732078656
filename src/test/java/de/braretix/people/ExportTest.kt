/*
 * Tests the CSV export of a profile search. It needs the export role on top of tenant read. Output
 * uses semicolons, localized headers and quoting only where needed. Every page of results is
 * exported, not just the first.
 */
package de.braretix.people

import de.braretix.people.application.utils.JustCsvUtils.csvEscape
import de.braretix.people.persistence.ProfileRepository
import de.braretix.people.persistence.model.DbProfile
import org.hamcrest.Matchers.matchesPattern
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.*

class ExportTest : PeopleTest() {
    @Autowired lateinit var db: ProfileRepository

    // Export role for this test's tenant.
    val role get() = "export@APP,PEOPLE,TENANT," + tenant.id

    // Caller is profile 1 with tenant read; locale=de selects the German column headers.
    fun export(vararg roles: String) = get("/api/profiles/export?locale=de").signedIn(1, "read@" + tenant.asString(), *roles)

    @Test
    fun `export gives the matches as csv`() {
        db.add(tenant, "Anna", "Berg", "department" to "R;D", "phone" to "1 \"2\"", "active" to "true")
        db.add(tenant, "Bert", "Berg", "department" to "Sales")
        db.add(tenant, "Carl", "Dorn", "department" to "R;D")
        fun find(vararg roles: String) =
            mvc.perform(export(*roles).param("query", "berg").param("searchFilters", """[{"id":"department","values":["R;D"]}]"""))
        find(role)
            .andExpect(header().string("Content-Disposition", matchesPattern("attachment; filename=\"\\d{8}_\\d{6}_people_export\\.csv\"")))
            .andExpect(content().string("Titel;Vorname;Nachname;Zusatztitel;Aktiv;Abteilung;Standort;phone\n;Anna;Berg;;true;\"R;D\";;\"1 \"\"2\"\"\"\n"))
        // Tenant read without the export role is forbidden.
        find().andExpect(status().isForbidden)
    }

    @Test
    fun `export pulls every page`() {
        // Zero padding keeps text order equal to number order.
        val names = (1..230).map { "P%03d".format(it) }
        db.saveAll(names.map { DbProfile(newProfileId(), tenant.id, mapOf("lastName" to it)) })
        val csv = mvc.perform(export(role)).andReturn().response.contentAsString
        // drop(1) skips the header and dropLast(1) the empty string after the last newline; column
        // 2 is the last name, so all 230 names must come back in order.
        assertEquals(names, csv.lines().drop(1).dropLast(1).map { it.split(";")[2] })
    }

    @Test
    fun `csvEscape quotes only values that need it`() {
        // Only values holding a semicolon or a double quote get quoted, and inner quotes are
        // doubled.
        assertEquals("plain", csvEscape("plain"))
        assertEquals("\"a;b\"", csvEscape("a;b"))
        assertEquals("\"a\"\"b\"", csvEscape("a\"b"))
    }
}

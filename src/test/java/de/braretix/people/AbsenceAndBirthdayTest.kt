/*
 * Tests the absence feature and the birthday list end to end through MockMvc. Absence endpoints
 * answer only after the tenant's absence flag is switched on through an internal endpoint, so most
 * tests call enable first. Reading or changing another profile's absence needs the matching
 * PROFILE role. The birthday list shows only profiles the caller can read through a group or
 * profile role, with a per-caller reminder flag.
 */
package de.braretix.people

import de.braretix.people.persistence.ProfileRepository
import java.time.LocalDate
import java.util.UUID
import org.hamcrest.Matchers.contains
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.MediaType.APPLICATION_JSON
import org.springframework.test.json.JsonCompareMode.STRICT
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.*

class AbsenceAndBirthdayTest : PeopleTest() {
    @Autowired lateinit var db: ProfileRepository

    // The body is built by string templating, so note must hold no quotes or backslashes; id is
    // the profile changed, me the caller.
    fun change(id: Long, me: Long, note: String, vararg roles: String) = mvc.perform(
        post("/api/profiles/$id/absence").signedIn(me, *roles).contentType(APPLICATION_JSON).content("""{"absent":true,"absenceNote":"$note"}""")
    )

    fun absence(id: Long, me: Long, vararg roles: String) = mvc.perform(get("/api/profiles/$id/absence").signedIn(me, *roles))

    // Internal endpoints take no token; the flag is per tenant, so each test's fresh tenant starts
    // with absence off.
    fun enable() = mvc.perform(post("/internal/$tenant/absence/enable"))

    @Test
    fun `absence is stored and read, also in a batch`() {
        enable()
        val me = newProfileId()
        val other = newProfileId()
        val away = """{"absent":true,"absenceNote":"off"}"""
        // The note goes out padded with spaces and comes back as "off", so the server trims it; no
        // role is needed to change one's own absence.
        change(me, me, "  off ").andExpect(content().json(away))
        absence(me, other, "read@PROFILE,$me").andExpect(content().json(away))
        // The third id has neither a stored absence nor a read role; STRICT comparison demands
        // that it is missing from the map and that other, never changed, defaults to not absent
        // with an empty note.
        mvc.perform(
            post("/api/profiles/absence").signedIn(other, "read@PROFILE,$me", "read@PROFILE,$other")
                .contentType(APPLICATION_JSON).content("""["PROFILE,$me","PROFILE,$other","PROFILE,${newProfileId()}"]""")
        ).andExpect(content().json("""{"PROFILE,$me":$away,"PROFILE,$other":{"absent":false,"absenceNote":""}}""", STRICT))
    }

    @Test
    fun `absence rules`() {
        val me = newProfileId()
        val other = newProfileId()
        // While the feature is off even a read role gets 403.
        absence(me, me, "read@PROFILE,$me").andExpect(status().isForbidden)
        enable()
        absence(me, other).andExpect(status().isForbidden)
        change(other, me, "x").andExpect(status().isForbidden)
        // Changing another profile's absence needs manage on it; 50 characters is the longest
        // accepted note, since 51 gives 400.
        change(other, me, "x".repeat(50), "manage@PROFILE,$other").andExpect(status().isOk)
        change(me, me, "x".repeat(51)).andExpect(status().isBadRequest)
    }

    @Test
    fun `birthday list with reminders`() {
        val g = UUID.randomUUID()
        // Every profile lands in group g unless groups is given, so the caller's group read role
        // makes it visible.
        fun add(name: String, day: String?, groups: Set<UUID> = setOf(g)) =
            db.add(tenant, name, "Berg", birthday = day?.let(LocalDate::parse), groups = groups)
        add("Past", "2000-02-28")
        add("Later", "1985-12-20")
        val today = add("Today", "1990-03-01")
        add("None", null)
        // Hidden is in no group, so the caller cannot see it even though its birthday is close.
        add("Hidden", "1990-03-02", setOf())
        val me = newProfileId()
        // Group read is enough for the list; setting a reminder also needs the PROFILE read role
        // on Today, as the forbidden call below shows.
        val roles = arrayOf("read@USERGROUP,$g", "read@PROFILE,$today")
        val reminder = "/api/profiles/birthdayList/reminder/$today"
        fun list(caller: Long = me) = mvc.perform(get("/api/profiles/birthdayList?currentDate=2026-03-01").signedIn(caller, *roles))
        mvc.perform(post(reminder).signedIn(me, *roles)).andExpect(status().isOk)
        mvc.perform(post(reminder).signedIn(me, roles[0])).andExpect(status().isForbidden)
        // With the current date fixed by the query parameter, Today's birthday falls on that day,
        // Later's is still ahead and Past's already over, so the list runs Today, Later, Past;
        // None has no birthday and Hidden is not readable, so neither appears.
        list().andExpect(jsonPath("$.rows[*].firstName").value(contains("Today", "Later", "Past")))
            .andExpect(jsonPath("$.rows[*].reminderActive").value(contains(true, false, false)))
        // The reminder belongs to the caller who set it: another profile sees it off.
        list(newProfileId()).andExpect(jsonPath("$.rows[0].reminderActive").value(false))
        // Deleting the reminder turns the flag back off for the caller.
        mvc.perform(delete(reminder).signedIn(me, *roles)).andExpect(status().isOk)
        list().andExpect(jsonPath("$.rows[0].reminderActive").value(false))
    }
}

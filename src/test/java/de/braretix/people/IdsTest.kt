/*
 * Tests that each id type reads back its own toString text and a bare value, rejects another
 * type's prefix and a malformed value, and that a malformed id in a path gives 400.
 */
package de.braretix.people

import de.braretix.people.model.*
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status

class IdsTest : PeopleTest() {
    @Test
    fun `ids parse from their text and bare values and refuse another type`() {
        val u = UUID.randomUUID()
        // Every id must survive toString followed by its own parse.
        listOf(TenantId(u) to TenantId::parse, ProfileId(7) to ProfileId::parse,
            UserGroupId(u) to UserGroupId::parse, ExternalLinkId(u) to ExternalLinkId::parse)
            .forEach { (id, parse) -> assertEquals(id, parse(id.toString())) }
        assertEquals(UserGroupId(u), UserGroupId.parse(u.toString()))
        assertEquals(ProfileId(7), ProfileId.parse("7"))
        // TenantId.parse refuses the USERGROUP prefix even though the UUID itself would fit.
        assertThrows<IllegalArgumentException> { TenantId.parse(UserGroupId(u).toString()) }
        // abc fails in toLong, whose NumberFormatException is an IllegalArgumentException.
        assertThrows<IllegalArgumentException> { ProfileId.parse("PROFILE,abc") }
    }

    @Test
    fun `a malformed id in the path is a bad request`() {
        mvc.perform(get("/api/profiles/abc").signedIn(newProfileId(), "read@" + tenant.asString()))
            .andExpect(status().isBadRequest)
    }
}

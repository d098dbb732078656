/*
 * Tests how requests are authenticated. A JWT signed with the app's secret is read from the
 * X-Auth-Token header. A jwt cookie counts only for the export endpoint. Opaque bearer tokens are
 * checked against a check-token server started as a child process.
 */
package de.braretix.people

import jakarta.servlet.http.Cookie
import java.net.Socket
import org.junit.jupiter.api.Test
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.*

class SecurityTest : PeopleTest() {
    @Test
    fun `the cookie counts only for the export, and a missing or foreign token is refused`() {
        val cookie = Cookie("jwt", jwt(newProfileId(), "export@APP,PEOPLE," + tenant.asString()))
        // The cookie alone is enough for the export.
        mvc.perform(get("/api/profiles/export?locale=en").cookie(cookie)).andExpect(status().isOk)
        // The same cookie on another endpoint gives 401, as does no token at all.
        mvc.perform(get("/api/config").cookie(cookie)).andExpect(status().isUnauthorized)
        mvc.perform(get("/api/config")).andExpect(status().isUnauthorized)
        // Signed with a key the app doesn't know, so the signature check fails; the key is 32
        // bytes or more only because MACSigner demands it.
        val foreign = jwt(newProfileId(), "read@" + tenant.asString(), key = "another-secret-of-at-least-32-bytes!")
        mvc.perform(get("/api/config").header("X-Auth-Token", foreign)).andExpect(status().isUnauthorized)
    }

    @Test
    fun `an opaque token is checked at the check-token endpoint`() {
        // Runs CheckTokenServer.java through the Java source launcher on the port the check_token
        // property in PeopleTest points at, answering from the token file.
        val server = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CheckTokenServer.java",
            "18089", "stubs/tokens.properties").start()
        try {
            (1..300).first { Thread.sleep(100); runCatching { Socket("localhost", 18089).close() }.isSuccess }
            // The server resolves reader-token to profile 1.
            mvc.perform(get("/api/config").header("Authorization", "Bearer reader-token"))
                .andExpect(status().isOk).andExpect(jsonPath("$.currentUser").value("PROFILE,1"))
            mvc.perform(get("/api/config").header("Authorization", "Bearer unknown-token"))
                .andExpect(status().isUnauthorized)
        } finally {
            // The child process is killed even when an assertion fails, so the port is free for
            // later runs.
            server.destroy()
        }
    }
}

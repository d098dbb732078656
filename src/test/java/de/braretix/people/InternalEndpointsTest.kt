/*
 * Tests the internal and documentation endpoints that need no token. Version and status must keep
 * their exact plain answers. The OpenAPI output must declare an oauth2 scheme and must not expose
 * the authorization context parameter.
 */
package de.braretix.people

import org.junit.jupiter.api.Test
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.content
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status

class InternalEndpointsTest : PeopleTest() {
    @Test
    fun `version is plain text`() {
        // The version must be served as text/plain with exactly this body.
        mvc.perform(get("/internal/version"))
            .andExpect(status().isOk)
            .andExpect(content().contentTypeCompatibleWith("text/plain"))
            .andExpect(content().string("24.10.13-4232"))
    }

    @Test
    fun `status answers with an empty body`() {
        // A POST answered with an empty body.
        mvc.perform(post("/internal/status")).andExpect(status().isOk).andExpect(content().string(""))
    }

    @Test
    fun `api docs need no token and hide the authorization context`() {
        // Reachable without a token.
        mvc.perform(get("/swagger-ui/index.html")).andExpect(status().isOk)
        val docs = mvc.perform(get("/v3/api-docs"))
            .andExpect(status().isOk)
            .andExpect(jsonPath("$.info.title").value("Just People - Public REST API"))
            .andExpect(jsonPath("$.components.securitySchemes.oauth2.type").value("oauth2"))
            .andReturn().response.contentAsString
        // Neither the type nor its parameter name may appear anywhere in the generated docs.
        assert("AuthorizationContext" !in docs && "authCtx" !in docs)
    }
}

/*
 * Integration tests extend this class to get MockMvc, the signing secret and helpers that turn a
 * profile id, roles and tenant into a signed X-Auth-Token. Tokens are HS256 JWTs signed with the
 * app's jwtfilter secret unless another key is passed. Profile ids come from one counter shared by
 * all test classes, so rows from different tests never share an id.
 */
package de.braretix.people

import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.MACSigner
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import de.braretix.people.model.TenantId
import java.util.concurrent.atomic.AtomicLong
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.kafka.test.context.EmbeddedKafka
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder

/**
 * One application context for all tests: in-memory H2, an embedded Kafka broker and the real
 * security chain. Each test gets a tenant of its own.
 */
@SpringBootTest(
    properties = [
        "spring.datasource.url=jdbc:h2:mem:people;DB_CLOSE_DELAY=-1",
        "just.people.oauth2.resource.check_token_endpoint=http://localhost:18089/oauth/check_token",
    ]
)
/**
 * MockMvc runs through the app's filter chain; the embedded broker writes its address into
 * spring.kafka.bootstrapServers so the app connects to it.
 */
@AutoConfigureMockMvc
@EmbeddedKafka(partitions = 1, bootstrapServersProperty = "spring.kafka.bootstrapServers")
abstract class PeopleTest {
    @Autowired
    lateinit var mvc: MockMvc

    @Value("\${jwtfilter.secret}")
    lateinit var secret: String

    /**
     * JUnit's default lifecycle builds a new instance per test method, which is how this random
     * tenant stays per test.
     */
    val tenant: TenantId = TenantId.random()

    /**
     * Claims carry the tenant UUID, the profile id and the roles list; passing another key yields
     * a token the app must reject.
     */
    fun jwt(profile: Long, vararg roles: String, tenantId: TenantId = tenant, key: String = secret): String {
        val claims = JWTClaimsSet.Builder()
            .claim("tenant", tenantId.id.toString())
            .claim("profile", profile)
            .claim("roles", roles.toList())
            .build()
        // MACSigner refuses HS256 keys shorter than 32 bytes.
        return SignedJWT(JWSHeader(JWSAlgorithm.HS256), claims).apply { sign(MACSigner(key.toByteArray())) }.serialize()
    }

    fun MockHttpServletRequestBuilder.signedIn(profile: Long, vararg roles: String): MockHttpServletRequestBuilder =
        header("X-Auth-Token", jwt(profile, *roles))

    companion object {
        // Static, so shared across test classes; the first id handed out is 1001, clear of the
        // fixed caller id 1 used by several tests.
        private val profileIds = AtomicLong(1000)

        fun newProfileId(): Long = profileIds.incrementAndGet()
    }
}

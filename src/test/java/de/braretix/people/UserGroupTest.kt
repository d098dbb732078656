/*
 * Tests the user-group jobs behind the internal endpoints. They cover reindexing profiles and
 * groups from the social platform, copying group memberships into profiles, the membership
 * checksum, publishing groups to Kafka and deleting topics by prefix. Jobs run only when a test
 * posts to their internal path, so every check follows an explicit run.
 */
package de.braretix.people

import com.jayway.jsonpath.JsonPath
import de.braretix.people.kafka.KafkaTopicCleanupService
import de.braretix.people.model.*
import de.braretix.people.persistence.*
import de.braretix.people.persistence.model.*
import java.time.Duration
import java.util.UUID
import org.apache.kafka.clients.admin.*
import org.apache.kafka.common.serialization.StringDeserializer
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.test.EmbeddedKafkaBroker
import org.springframework.kafka.test.utils.KafkaTestUtils
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.*

class UserGroupTest : PeopleTest() {
    @Autowired lateinit var groups: UserGroupRepository
    @Autowired lateinit var profiles: ProfileRepository
    @Autowired lateinit var kafka: EmbeddedKafkaBroker

    // Internal jobs take no token; each must answer 200.
    private fun run(path: String) = mvc.perform(post("/internal/$path")).andExpect(status().isOk)
    private fun text(path: String) = mvc.perform(get(path)).andExpect(status().isOk).andReturn().response.contentAsString

    @Test
    fun `the social platform's rows are found by the search and updated on the next run`() {
        // A fixed tenant whose profiles and groups come from the reindex jobs, not from this test.
        val social = TenantId.parse("11111111-1111-1111-1111-111111111111")
        fun search(q: String) = mvc.perform(get("/api/profiles?query=$q")
            .header("X-Auth-Token", jwt(1, "read@" + social.asString(), tenantId = social))).andExpect(status().isOk)
        // Profiles and user groups are reindexed by two separate jobs.
        fun reindex() = listOf("profiles", "usergroups").forEach { run("reindex/justsocial/$it") }
        reindex()
        // One hit for both names, carrying both its group ids.
        search("anna becker").andExpect(content().json("""{"totalCount":1,"rows":[{"profile":{"id":"PROFILE,1",
            "userGroupIds":["USERGROUP,aaaaaaaa-0000-0000-0000-000000000001","USERGROUP,aaaaaaaa-0000-0000-0000-000000000002"]}}]}"""))
        // An empty query counts every profile of the tenant; a second reindex must update rows
        // rather than add them, so the count stays.
        val total = JsonPath.read<Int>(search("").andReturn().response.contentAsString, "$.totalCount")
        reindex()
        search("").andExpect(jsonPath("$.totalCount").value(total))
    }

    @Test
    fun `a membership change is reindexed into the profile and changes the checksum`() {
        val id = newProfileId()
        profiles.save(DbProfile(id, tenant.id))
        // Checksum over stored group memberships; saving a group with a new member must change it
        // before any reindex.
        val checksum = text("/internal/userGroupMembershipChecksum")
        val group = groups.save(DbUserGroup(UUID.randomUUID(), tenant.id, "g", memberIds = setOf(id)))
        assertNotEquals(checksum, text("/internal/userGroupMembershipChecksum"))
        // A profile's userGroupIds follow the groups' memberIds only after the groups reindex, so
        // each check runs it first.
        fun groupsOf(json: String) = run("reindex/groups").let {
            mvc.perform(get("/api/profiles/$id").signedIn(id, "read@" + tenant.asString()))
                .andExpect(content().json("""{"userGroupIds":$json}"""))
        }
        groupsOf("""["USERGROUP,${group.id}"]""")
        // copy keeps the id, so save empties the same group; the profile drops the id on the next
        // run.
        groups.save(group.copy(memberIds = emptySet()))
        groupsOf("[]")
    }

    @Test
    fun `every group is published to kafka keyed by its tenant`() {
        // Saved before publishing so the job includes it.
        val group = groups.save(DbUserGroup(UUID.randomUUID(), tenant.id, "published"))
        // A fresh consumer group with auto-commit off; consumerProps starts at the earliest
        // offset, so records published before subscribe are still read.
        val props = KafkaTestUtils.consumerProps(UUID.randomUUID().toString(), "false", kafka)
        DefaultKafkaConsumerFactory(props, TenantIdDeserializer(), StringDeserializer()).createConsumer().use {
            // Publishes groups of every tenant, which is why records are filtered by key below.
            run("publish/groups")
            it.subscribe(listOf("just.people.usergroups"))
            // Polls up to 30 times for a second each; first throws if no record keyed by this
            // tenant arrives.
            val value = generateSequence { it.poll(Duration.ofSeconds(1)) }.take(30).flatten().first { r -> r.key() == tenant }.value()
            // The value must hold the typed group id and the name; it is shown on failure.
            assertTrue(value.contains("\"USERGROUP,${group.id}\"") && value.contains("\"published\""), value)
        }
    }

    @Test
    fun `the all users group is created once`() {
        // Asked twice, the endpoint must return the same group, so the second call reuses the
        // first instead of creating another.
        val first = text("/internal/${tenant.id}/allUsersGroup")
        assertEquals(first, text("/internal/${tenant.id}/allUsersGroup"))
    }

    @Test
    fun `topic cleanup deletes topics with the listed prefixes only`() {
        // Random suffix keeps these names apart from other topics on the shared broker.
        val x = UUID.randomUUID()
        val names = listOf("just.people.groups.members-$x", "Just.People.Groups-$x", "keep.me-$x")
        AdminClient.create(mapOf<String, Any>("bootstrap.servers" to kafka.brokersAsString)).use { admin ->
            admin.createTopics(names.map { NewTopic(it, 1, 1) }).all().get()
            // Cleanup runs in afterPropertiesSet, called here by hand on a new service.
            KafkaTopicCleanupService(kafka.brokersAsString).afterPropertiesSet()
            var left = names
            // Topic deletion completes later, so this rechecks every 200 ms, up to 50 times, until
            // one topic is left.
            repeat(50) { if (left.size > 1) { Thread.sleep(200); left = names.filter { it in admin.listTopics().names().get() } } }
            // Both the lower-case and the capitalised prefix are deleted; only keep.me stays.
            assertEquals(listOf("keep.me-$x"), left)
        }
    }
}

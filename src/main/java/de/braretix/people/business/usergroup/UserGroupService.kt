/*
 * Reads user groups, makes sure each tenant has one all-users group, fingerprints every
 * membership, and publishes all groups to Kafka when the internal event arrives. toUserGroup turns
 * rows into typed UserGroup values for both reading and publishing.
 */
package de.braretix.people.business.usergroup

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.common.hash.Hashing
import de.braretix.people.business.event.InternalPublishAllUsergroupsEvent
import de.braretix.people.business.usergroup.model.UserGroup
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import de.braretix.people.persistence.UserGroupRepository
import de.braretix.people.persistence.model.DbUserGroup
import de.braretix.people.utils.mapToSet
import java.util.UUID
import org.springframework.context.event.EventListener
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class UserGroupService(
    private val userGroupRepository: UserGroupRepository,
    private val kafkaTemplate: KafkaTemplate<String, String>,
    private val objectMapper: ObjectMapper
) {
    /**
     * Ids without a row are simply absent from the map, which is keyed by group id.
     */
    fun getUserGroups(ids: Set<UserGroupId>): Map<UserGroupId, UserGroup> =
        userGroupRepository.findAllById(ids.map { it.id }).map { toUserGroup(it) }.associateBy { it.id }

    @Transactional
    fun createOrGetAllTenantUsersGroup(tenantId: TenantId): UserGroupId {
        // Reuses the tenant's first all-users group. Otherwise it saves a new one named
        // ALL_TENANT_USERS_NAME with the flag set and a random id.
        val group = userGroupRepository.findFirstByTenantIdAndIsAllTenantUsersTrue(tenantId.id)
            ?: userGroupRepository.save(DbUserGroup(UUID.randomUUID(), tenantId.id, ALL_TENANT_USERS_NAME, true))
        return UserGroupId(group.id)
    }

    /**
     * SHA-256 in hex of the sorted "groupId:profileId" lines of all memberships.
     */
    fun getUserGroupMembershipChecksum(): String {
        // Sorting makes the hash independent of row and member order: lines g1:p2 and g1:p1 hash
        // as g1:p1 then g1:p2.
        val lines = userGroupRepository.findAll().flatMap { group -> group.memberIds.map { "${group.id}:$it" } }.sorted()
        // Guava renders the hash as lowercase hex.
        return Hashing.sha256().hashString(lines.joinToString("\n"), Charsets.UTF_8).toString()
    }

    @EventListener
    fun publishAllUserGroups(event: InternalPublishAllUsergroupsEvent) {
        userGroupRepository.findAll().map { toUserGroup(it) }.forEach {
            // The tenant id is the message key, so Kafka's default partitioner sends all of one
            // tenant's groups to the same partition.
            kafkaTemplate.send(USERGROUPS_TOPIC, it.tenantId.asString(), objectMapper.writeValueAsString(it))
        }
    }

    private fun toUserGroup(row: DbUserGroup): UserGroup =
        UserGroup(UserGroupId(row.id), TenantId(row.tenantId), row.name, row.isAllTenantUsers, row.memberIds.mapToSet { ProfileId(it) })

    companion object {
        const val USERGROUPS_TOPIC = "just.people.usergroups"
        private const val ALL_TENANT_USERS_NAME = "All users"
    }
}

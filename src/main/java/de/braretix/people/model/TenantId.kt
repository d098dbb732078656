/*
 * Wraps a UUID as a tenant identifier of ItemType.TENANT. It can be created at random, parsed from
 * a string, including by Jackson, or read back from a permission Role. asPermissionRole builds the
 * role text "TENANT," followed by the id.
 */
package de.braretix.people.model

import com.fasterxml.jackson.annotation.JsonCreator
import de.braretix.permission.client.model.Role
import java.util.UUID

class TenantId(id: UUID) : AbstractUUIDBasedId(id, ItemType.TENANT) {
    override fun asPermissionRole(): Role {
        return Role.create("TENANT,$id")
    }

    companion object {
        @JvmStatic
        fun random(): TenantId {
            return TenantId(UUID.randomUUID())
        }

        @JvmStatic
        @JsonCreator
        fun parse(tenantId: String): TenantId {
            return IdParser.parse(ItemType.TENANT, tenantId) { s: String -> TenantId(UUID.fromString(s)) }
        }

        /**
         * Returns null when the role's tenantId Optional is empty.
         */
        @JvmStatic
        fun fromRole(tenantRole: Role): TenantId? {
            return tenantRole.tenantId.map { uuid: UUID -> TenantId(uuid) }.orElse(null)
        }
    }
}

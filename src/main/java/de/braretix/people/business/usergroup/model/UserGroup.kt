/*
 * A user group with its tenant, name, all-users flag and member profile ids.
 */
package de.braretix.people.business.usergroup.model

import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId

data class UserGroup(
    val id: UserGroupId,
    val tenantId: TenantId,
    val name: String,
    val isAllTenantUsers: Boolean,
    val memberIds: Set<ProfileId>
)

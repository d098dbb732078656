/*
 * User group row whose members are a plain set of profile ids rather than a JPA relation, so
 * profiles' userGroupIds follow it only when a separate job copies them; isAllTenantUsers marks
 * the group UserGroupRepository finds as a tenant's all-users group.
 */
package de.braretix.people.persistence.model

import jakarta.persistence.ElementCollection
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.util.UUID

@Entity
@Table(name = "UserGroup")
data class DbUserGroup(
  @Id var id: UUID,
  var tenantId: UUID,
  var name: String,
  var isAllTenantUsers: Boolean = false,
  @ElementCollection(fetch = FetchType.EAGER) var memberIds: Set<Long> = emptySet()
) : DbAuditModel()

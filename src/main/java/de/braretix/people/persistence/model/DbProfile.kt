/*
 * Profile row with free-form attributes such as firstName and lastName, an optional birthday and
 * its group ids, both collections loaded eagerly with the profile and kept apart from
 * DbUserGroup.memberIds.
 */
package de.braretix.people.persistence.model

import jakarta.persistence.ElementCollection
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.LocalDate
import java.util.UUID

@Entity
@Table(name = "Profile")
data class DbProfile(
  @Id var id: Long,
  var tenantId: UUID,
  @ElementCollection(fetch = FetchType.EAGER) var attributes: Map<String, String> = emptyMap(),
  var birthday: LocalDate? = null,
  @ElementCollection(fetch = FetchType.EAGER) var userGroupIds: Set<UUID> = emptySet()
) : DbAuditModel()

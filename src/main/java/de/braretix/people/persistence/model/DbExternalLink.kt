/*
 * Tenant-scoped external link row whose UUID is set before saving rather than generated; creator
 * holds the adding profile's id.
 */
package de.braretix.people.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.util.UUID

@Entity
@Table(name = "ExternalLink")
data class DbExternalLink(
  @Id var id: UUID,
  var tenantId: UUID,
  var uri: String,
  var description: String,
  var creator: Long
) : DbAuditModel()

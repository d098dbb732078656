/*
 * JPA entity holding one row per tenant UUID, with on/off switches for the birthday list and
 * absences.
 */
package de.braretix.people.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.util.UUID

@Entity
@Table(name = "Config")
data class DbConfig(
  @Id var tenantId: UUID,
  var isBirthdayListEnabled: Boolean,
  var isAbsenceEnabled: Boolean
) : DbAuditModel()

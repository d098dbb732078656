/*
 * Maps a row of the Absence table, keyed by profile id, and converts it to the application's
 * AbsenceInformation.
 */
package de.braretix.people.persistence.model

import de.braretix.people.application.model.AbsenceInformation
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table

@Entity
@Table(name = "Absence")
data class DbAbsence(
  @Id var profileId: Long,
  var isAbsent: Boolean,
  var absenceNote: String
) : DbAuditModel() {

  companion object {
    /**
     * Trims only the returned note; the entity's own absenceNote keeps its untrimmed value.
     */
    fun DbAbsence.toAbsenceInformation(): AbsenceInformation =
        AbsenceInformation(isAbsent, absenceNote.trim())
  }
}

/*
 * Row pairing two profile ids for a birthday reminder; id stays null until JPA generates it on
 * save, and data-class equality covers only these constructor fields.
 */
package de.braretix.people.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.Id
import jakarta.persistence.Table

@Entity
@Table(name = "BirthdayReminder")
data class DbBirthdayReminder(
  var profileId: Long,
  var reminderProfileId: Long,
  @Id @GeneratedValue var id: Long? = null
) : DbAuditModel()

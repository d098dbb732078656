/*
 * JPA superclass that stamps created and modified through lifecycle callbacks, so subclasses need
 * not set them.
 */
package de.braretix.people.persistence.model

import jakarta.persistence.MappedSuperclass
import jakarta.persistence.PrePersist
import jakarta.persistence.PreUpdate
import java.time.Instant

@MappedSuperclass
abstract class DbAuditModel {
  var created: Instant? = null
  var modified: Instant? = null

  @PrePersist
  fun onCreate() {
    created = Instant.now()
    // Copying created makes a new row start with both timestamps equal.
    modified = created
  }

  @PreUpdate
  fun onUpdate() {
    modified = Instant.now()
  }
}

/*
 * Spring Data JPA repositories for the persisted entities, whose finders are all derived from
 * method names, so renaming an entity property means renaming the matching method. Tenant-scoped
 * lookups take the raw tenant UUID rather than an id type. Birthday reminders are stored as plain
 * pairs of profile ids.
 */
package de.braretix.people.persistence

import de.braretix.people.persistence.model.DbAbsence
import de.braretix.people.persistence.model.DbBirthdayReminder
import de.braretix.people.persistence.model.DbConfig
import de.braretix.people.persistence.model.DbExternalLink
import de.braretix.people.persistence.model.DbProfile
import de.braretix.people.persistence.model.DbUserGroup
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.transaction.annotation.Transactional
import java.util.UUID

interface ConfigRepository : JpaRepository<DbConfig, UUID>

interface AbsenceRepository : JpaRepository<DbAbsence, Long>

interface BirthdayReminderRepository : JpaRepository<DbBirthdayReminder, Long> {
  /**
   * True only when a row holds exactly this pair of profile ids.
   */
  fun existsByProfileIdAndReminderProfileId(profileId: Long, reminderProfileId: Long): Boolean

  fun findByProfileIdAndReminderProfileIdIn(profileId: Long, reminderProfileIds: Collection<Long>): List<DbBirthdayReminder>

  /**
   * Derived deletes load each matching entity and remove it, which needs a running transaction;
   * this annotation opens one when the caller has none.
   */
  @Transactional
  fun deleteByProfileIdAndReminderProfileId(profileId: Long, reminderProfileId: Long)
}

interface ExternalLinkRepository : JpaRepository<DbExternalLink, UUID> {
  fun findByTenantId(tenantId: UUID): List<DbExternalLink>

  /**
   * Only links of the given tenant are removed, so ids from another tenant in the list stay; an
   * empty list removes nothing.
   */
  @Transactional
  fun deleteByTenantIdAndIdIn(tenantId: UUID, ids: Collection<UUID>)
}

interface ProfileRepository : JpaRepository<DbProfile, Long> {
  fun findByTenantId(tenantId: UUID): List<DbProfile>

  /**
   * Matches profiles whose userGroupIds element collection holds the given group id.
   */
  fun findByUserGroupIdsContains(userGroupId: UUID): List<DbProfile>
}

interface UserGroupRepository : JpaRepository<DbUserGroup, UUID> {
  fun findByTenantId(tenantId: UUID): List<DbUserGroup>

  /**
   * Null when the tenant has no all-users group; with several, one of them is returned.
   */
  fun findFirstByTenantIdAndIsAllTenantUsersTrue(tenantId: UUID): DbUserGroup?
}

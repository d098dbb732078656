/*
 * Attaches the tenant's configured external links to profiles, keeps birthday reminders between
 * two profiles, and reads and writes absence state. Links come from ExternalLinkService. Reminders
 * and absences go straight to their repositories, keyed by the raw id values.
 */
package de.braretix.people.business.profile

import de.braretix.people.application.model.AbsenceInformation
import de.braretix.people.business.externallink.ExternalLinkService
import de.braretix.people.business.externallink.model.ExternalLinkConfig
import de.braretix.people.business.profile.model.Profile
import de.braretix.people.model.ProfileId
import de.braretix.people.persistence.AbsenceRepository
import de.braretix.people.persistence.BirthdayReminderRepository
import de.braretix.people.persistence.model.DbAbsence
import de.braretix.people.persistence.model.DbAbsence.Companion.toAbsenceInformation
import de.braretix.people.persistence.model.DbBirthdayReminder
import de.braretix.people.utils.mapToSet
import org.springframework.stereotype.Service

@Service
class ProfileService(
    private val externalLinkService: ExternalLinkService,
    private val absenceRepository: AbsenceRepository,
    private val birthdayReminderRepository: BirthdayReminderRepository
) {
    /**
     * The copy's links replace any it had before, and the passed profile stays unchanged.
     */
    fun getProfile(profile: Profile, externalLinks: List<ExternalLinkConfig>): Profile =
        profile.copy(externalLinks = externalLinks)

    /**
     * Loads the tenant's links on every call. Use the two-argument form to reuse a list already
     * fetched.
     */
    fun getProfile(profile: Profile): Profile =
        getProfile(profile, externalLinkService.getConfiguredLinks(profile.tenantId))

    fun saveBirthdayReminder(profileId: ProfileId, reminderProfileId: ProfileId) {
        // The existence check keeps one row per pair, so saving the same reminder twice stores
        // nothing new.
        if (!birthdayReminderRepository.existsByProfileIdAndReminderProfileId(profileId.id, reminderProfileId.id)) {
            birthdayReminderRepository.save(DbBirthdayReminder(profileId.id, reminderProfileId.id))
        }
    }

    fun deleteBirthdayReminder(profileId: ProfileId, reminderProfileId: ProfileId) {
        birthdayReminderRepository.deleteByProfileIdAndReminderProfileId(profileId.id, reminderProfileId.id)
    }

    /**
     * The ids among the given ones for which the profile has a reminder.
     */
    fun getBirthdayReminderProfiles(profileId: ProfileId, reminderProfileIds: Set<ProfileId>): Set<ProfileId> =
        birthdayReminderRepository.findByProfileIdAndReminderProfileIdIn(profileId.id, reminderProfileIds.map { it.id })
            .mapToSet { ProfileId(it.reminderProfileId) }

    /**
     * A profile without a stored row is not absent and has an empty note.
     */
    fun getAbsenceInformation(profileId: ProfileId): AbsenceInformation =
        absenceRepository.findById(profileId.id).map { it.toAbsenceInformation() }.orElse(AbsenceInformation(false, ""))

    /**
     * Makes one repository lookup per id, and an empty set gives an empty map.
     */
    fun getAbsenceInformationForProfiles(profileIds: Set<ProfileId>): Map<ProfileId, AbsenceInformation> =
        profileIds.associateWith { getAbsenceInformation(it) }

    /**
     * A null flag is stored as false and a null note as an empty note, and the stored values are
     * returned. The row is keyed by the profile id, the same key getAbsenceInformation reads, so
     * saving replaces the earlier state.
     */
    fun changeAbsenceInformation(profileId: ProfileId, absenceInformation: AbsenceInformation): AbsenceInformation =
        absenceRepository.save(
            DbAbsence(profileId.id, absenceInformation.isAbsent ?: false, absenceInformation.absenceNote ?: "")
        ).toAbsenceInformation()
}

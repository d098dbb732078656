/*
 * Guards birthday reminders and absence information with role checks before delegating to
 * ProfileService. Reads need the read role for the target profile. Changes need manage unless
 * callers edit their own profile. The bulk read filters ids by authorization rather than rejecting
 * the call.
 */
package de.braretix.people.application

import de.braretix.people.application.model.AbsenceInformation
import de.braretix.people.authorization.AuthorizationContext
import de.braretix.people.business.profile.ProfileService
import de.braretix.people.model.ProfileId
import de.braretix.people.utils.mapToSet
import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.Role

import org.springframework.stereotype.Service

@Service
class ProfileApplicationService(
    private val profileService: ProfileService,
) {
    companion object {
        /**
         * Parses the text after a single "@": "x@y" splits into two parts and "y" is parsed, while
         * no "@", two of them ("x@y@z"), or a null role give null.
         */
        private fun parseRole(role: Role?): ProfileId? {
            if (role == null) {
                return null
            }

            val parts = role.asString().split("@")
            if (parts.size == 2) {
                return ProfileId.parse(parts[1])
            }

            return null
        }
    }

    /**
     * Needs read access to the reminded profile, but the reminder is stored under the caller's own
     * id.
     */
    fun saveBirthdayReminderForProfile(authCtx: AuthorizationContext, reminderProfileId: ProfileId) {
        authCtx.check(Role.read(reminderProfileId.toString()))
        val profileId = authCtx.getProfileId()
        profileService.saveBirthdayReminder(profileId, reminderProfileId)
    }

    fun deleteBirthdayReminderForProfile(authCtx: AuthorizationContext, reminderProfileId: ProfileId) {
        authCtx.check(Role.read(reminderProfileId.toString()))
        val profileId = authCtx.getProfileId()
        profileService.deleteBirthdayReminder(profileId, reminderProfileId)
    }

    fun getAbsenceInformation(authCtx: AuthorizationContext, profileId: ProfileId): AbsenceInformation {
        authCtx.check(Role.read(profileId.toString()))
        return profileService.getAbsenceInformation(profileId)
    }

    fun changeAbsenceInformation(
        authCtx: AuthorizationContext,
        profileId: ProfileId,
        absenceInformation: AbsenceInformation
    ): AbsenceInformation {
        // Editing one's own absence skips the role check; any other profile needs manage.
        if (profileId != authCtx.getProfileId()) {
            authCtx.check(Role.manage(profileId.toString()))
        }

        // A null note skips validation; 50 characters pass, and 51 make require throw
        // IllegalArgumentException.
        absenceInformation.absenceNote?.let { note ->
            require(note.length <= 50) { "Absence information must be between 0 and 50 characters" }
        }

        return profileService.changeAbsenceInformation(profileId, absenceInformation)
    }

    fun getAbsenceInformation(
        authCtx: AuthorizationContext,
        profileIds: Set<ProfileId>
    ): Map<ProfileId, AbsenceInformation> {
        // Ids whose result isn't OK, or whose role key can't be parsed back, are dropped silently,
        // so fewer ids may be returned.
        val authorizedProfileIds = authCtx.has(profileIds.mapToSet { Role.read(it.toString()) })
            .filter { it.value == AuthorizationResult.OK }
            .map { parseRole(it.key) }
            .filterNotNull()
            .toSet()

        return profileService.getAbsenceInformationForProfiles(authorizedProfileIds)
    }
}

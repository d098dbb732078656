/*
 * Reduces a profile to what a birthday list shows: its first and last name attributes, the
 * birthday, and whether the viewer has a reminder set for it.
 */
package de.braretix.people.business.profile.model

import de.braretix.people.model.ProfileId
import java.time.LocalDate

data class BirthdayProfile(
    val id: ProfileId,
    val firstName: String?,
    val lastName: String?,
    val birthday: LocalDate,
    val reminderActive: Boolean
) {
    companion object {
        /**
         * A profile without a birthday gives null.
         */
        fun toBirthdayProfile(profile: Profile, activeReminderProfileIds: Set<ProfileId>): BirthdayProfile? =
            profile.birthday?.let {
                // Names stay null when the attributes are missing. reminderActive is true only
                // when the profile's id is in the given set.
                BirthdayProfile(
                    profile.id,
                    profile.attributes[ProfileAttributeConfig.FIRST_NAME.name],
                    profile.attributes[ProfileAttributeConfig.LAST_NAME.name],
                    it,
                    profile.id in activeReminderProfileIds
                )
            }
    }
}

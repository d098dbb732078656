/*
 * Bundles the current user's ProfileId with read-only strings and boolean flags into one immutable
 * object that has no behavior of its own.
 */
package de.braretix.people.controller.model

import de.braretix.people.model.ProfileId

class Config(
    val currentUser: ProfileId,
    val isMayCreateUserGroups: Boolean,
    val externalSearchUrl: String,
    val externalSearchProfileFieldId: String,
    val isExternalLinksConfigured: Boolean,
    val isMayManageTenant: Boolean,
    val isMayExportUsers: Boolean,
    val isBirthdayListEnabled: Boolean,
    val isAbsenceEnabled: Boolean
)

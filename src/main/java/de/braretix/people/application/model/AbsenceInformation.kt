/*
 * JSON form of a profile's absence state, where both flag and note may be null.
 */
package de.braretix.people.application.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class AbsenceInformation @JsonCreator constructor(
    @JsonProperty("absent") val isAbsent: Boolean?,
    @JsonProperty("absenceNote") val absenceNote: String?
)

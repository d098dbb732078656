/*
 * Id of a profile, a Long tagged PROFILE, parsed from "PROFILE,7" or a bare "7"; text that is not
 * a number fails in toLong with an IllegalArgumentException subtype.
 */
package de.braretix.people.model

import com.fasterxml.jackson.annotation.JsonCreator

class ProfileId(id: Long) : AbstractId<Long>(id, ItemType.PROFILE) {
    companion object {
        @JvmStatic
        @JsonCreator
        fun parse(profileId: String): ProfileId {
            return IdParser.parse(ItemType.PROFILE, profileId) { s: String -> ProfileId(s.toLong()) }
        }
    }
}

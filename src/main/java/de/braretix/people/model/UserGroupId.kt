/*
 * Id of a user group, a UUID tagged USERGROUP, parsed from "USERGROUP,<uuid>" or a bare UUID; a
 * mismatched prefix or a malformed UUID throws IllegalArgumentException.
 */
package de.braretix.people.model

import com.fasterxml.jackson.annotation.JsonCreator
import java.util.UUID

class UserGroupId(id: UUID) : AbstractUUIDBasedId(id, ItemType.USERGROUP) {
    companion object {
        @JvmStatic
        @JsonCreator
        fun parse(userGroupId: String): UserGroupId {
            return IdParser.parse(ItemType.USERGROUP, userGroupId) { s: String -> UserGroupId(UUID.fromString(s)) }
        }
    }
}

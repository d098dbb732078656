package de.braretix.people.model

import com.fasterxml.jackson.annotation.JsonCreator
import de.braretix.permission.client.model.Role
import java.util.UUID
import kotlin.jvm.JvmStatic

class ExternalLinkId(id: UUID) : AbstractUUIDBasedId(id, ItemType.EXTERNAL_LINK) {
    override fun asPermissionRole(): Role {
        return Role.create("EXTERNAL_LINK,$id")
    }

    companion object {
        @JvmStatic
        @JsonCreator
        fun parse(externalLinkId: String): ExternalLinkId {
            return IdParser.parse(ItemType.EXTERNAL_LINK, externalLinkId) { s: String -> ExternalLinkId(UUID.fromString(s)) }
        }
    }
}

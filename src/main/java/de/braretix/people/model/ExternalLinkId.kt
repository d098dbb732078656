/*
 * Id of an external link: a UUID tagged EXTERNAL_LINK that Jackson builds from text through parse,
 * which takes "EXTERNAL_LINK,<uuid>" or a bare UUID and hands the value to UUID.fromString.
 */
package de.braretix.people.model

import com.fasterxml.jackson.annotation.JsonCreator
import java.util.UUID

class ExternalLinkId(id: UUID) : AbstractUUIDBasedId(id, ItemType.EXTERNAL_LINK) {
    companion object {
        @JvmStatic
        @JsonCreator
        fun parse(externalLinkId: String): ExternalLinkId {
            return IdParser.parse(ItemType.EXTERNAL_LINK, externalLinkId) { s: String -> ExternalLinkId(UUID.fromString(s)) }
        }
    }
}

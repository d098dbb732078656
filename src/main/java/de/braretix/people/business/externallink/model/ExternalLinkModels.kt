/*
 * A stored external link with its id and creator, and the URI and description used to create one.
 */
package de.braretix.people.business.externallink.model

import de.braretix.people.model.ExternalLinkId
import de.braretix.people.model.ProfileId

data class ExternalLinkConfig(val id: ExternalLinkId, val uri: String, val description: String, val creator: ProfileId)

data class LinkConfigCreateModel(val uri: String, val description: String)

/*
 * A profile as used above persistence: typed ids, attributes by name, an optional birthday and
 * group memberships. Its external links stay empty until ProfileService attaches them.
 */
package de.braretix.people.business.profile.model

import de.braretix.people.business.externallink.model.ExternalLinkConfig
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import java.time.LocalDate

data class Profile(
    val id: ProfileId,
    val tenantId: TenantId,
    val attributes: Map<String, String>,
    val birthday: LocalDate?,
    val userGroupIds: Set<UserGroupId>,
    val externalLinks: List<ExternalLinkConfig> = emptyList()
)

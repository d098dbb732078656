/*
 * Creates, lists and deletes a tenant's external links through the repository. Stored rows are
 * turned into ExternalLinkConfig values with typed ids.
 */
package de.braretix.people.business.externallink

import de.braretix.people.business.externallink.model.ExternalLinkConfig
import de.braretix.people.business.externallink.model.LinkConfigCreateModel
import de.braretix.people.model.ExternalLinkId
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.persistence.ExternalLinkRepository
import de.braretix.people.persistence.model.DbExternalLink
import java.util.UUID
import org.springframework.stereotype.Service

@Service
class ExternalLinkService(private val linkRepository: ExternalLinkRepository) {
    fun createExternalLink(tenantId: TenantId, link: LinkConfigCreateModel, creator: ProfileId): ExternalLinkId {
        // The random UUID is made here, before saving, so the id can be returned right away.
        val linkId = ExternalLinkId(UUID.randomUUID())
        linkRepository.save(DbExternalLink(linkId.id, tenantId.id, link.uri, link.description, creator.id))
        return linkId
    }

    fun getConfiguredLinks(tenantId: TenantId): List<ExternalLinkConfig> =
        linkRepository.findByTenantId(tenantId.id)
            .map { ExternalLinkConfig(ExternalLinkId(it.id), it.uri, it.description, ProfileId(it.creator)) }

    fun deleteExternalLinks(tenantId: TenantId, linkIds: Set<ExternalLinkId>) {
        // The tenant condition limits deletion to that tenant's links, so ids belonging to other
        // tenants are left alone.
        linkRepository.deleteByTenantIdAndIdIn(tenantId.id, linkIds.map { it.id })
    }
}

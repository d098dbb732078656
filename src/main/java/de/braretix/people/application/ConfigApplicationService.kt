/*
 * Handles tenant configuration: creating, listing and deleting external links, and reading two
 * feature flags. Each link method checks a StaticAction on the given tenant, then delegates to
 * ExternalLinkService. The flag reads go to ConfigService, with the tenant taken from the context
 * itself. Link text is escaped here before the link service receives it.
 */
package de.braretix.people.application

import com.google.common.collect.ImmutableSet

import de.braretix.people.application.model.CreateLinkDto
import de.braretix.people.application.utils.JustJavascriptUtils
import de.braretix.people.authorization.AuthorizationContext
import de.braretix.people.authorization.models.StaticAction
import de.braretix.people.business.externallink.ExternalLinkService
import de.braretix.people.business.externallink.model.ExternalLinkConfig
import de.braretix.people.business.externallink.model.LinkConfigCreateModel
import de.braretix.people.config.ConfigService
import de.braretix.people.model.ExternalLinkId
import de.braretix.people.model.TenantId

import org.springframework.stereotype.Service

@Service
class ConfigApplicationService(
    private val linkService: ExternalLinkService,
    private val configService: ConfigService
) {
    fun createExternalLink(
        tenantId: TenantId,
        createLinkDto: CreateLinkDto,
        authorizationContext: AuthorizationContext
    ): ExternalLinkId {
        // The MANAGE check runs before the creator is read or any link model is built.
        authorizationContext.check(StaticAction.MANAGE, tenantId)

        // The creator is the calling profile, never a value from the DTO.
        val linkCreator = authorizationContext.getProfileId()
        // Both uri and description pass through escape first, so the link service receives only
        // escaped text.
        val safeExternalLink = LinkConfigCreateModel(
            uri = escape(createLinkDto.uri),
            description = escape(createLinkDto.description)
        )
        return this.linkService.createExternalLink(tenantId, safeExternalLink, linkCreator)
    }

    fun getExternalLinks(tenantId: TenantId, authorizationContext: AuthorizationContext): List<ExternalLinkConfig> {
        authorizationContext.check(StaticAction.READ, tenantId)
        return this.linkService.getConfiguredLinks(tenantId)
    }

    fun deleteExternalLinks(
        tenantId: TenantId,
        linkIds: List<ExternalLinkId>,
        authorizationContext: AuthorizationContext
    ) {
        authorizationContext.check(StaticAction.MANAGE, tenantId)
        // Copying into an ImmutableSet collapses duplicate ids, so [a, a, b] is passed on as {a,
        // b}.
        linkService.deleteExternalLinks(tenantId, ImmutableSet.copyOf(linkIds))
    }

    /**
     * No action check is made here; the tenant is whatever the context reports.
     */
    fun isBirthdayListEnabled(authorizationContext: AuthorizationContext): Boolean {
        return configService.isBirthdayListEnabled(authorizationContext.getTenantId())
    }

    fun isAbsenceEnabled(authorizationContext: AuthorizationContext): Boolean {
        return configService.isAbsenceEnabled(authorizationContext.getTenantId())
    }

    private fun escape(input: String): String {
        return JustJavascriptUtils.javaScriptEscape(input)
    }
}

/*
 * Exposes two just.people.feature properties. With no defaults given, startup fails if either one
 * is missing.
 */
package de.braretix.people.config

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
class FeatureToggleService(
    @Value("\${just.people.feature.externalSearchUrl}") val externalSearchUrl: String,
    @Value("\${just.people.feature.externalSearchProfileFieldId}") val externalSearchProfileFieldId: String
)

package de.braretix.people.config

import org.springframework.security.oauth2.server.resource.introspection.OpaqueTokenIntrospector
import org.springframework.security.oauth2.server.resource.introspection.SpringOpaqueTokenIntrospector

/**
 * Checks opaque tokens at the sign-in service's check-token endpoint with this service's client
 * credentials.
 */
class JustOpaqueTokenIntrospector(endpoint: String, clientId: String, clientSecret: String) :
    OpaqueTokenIntrospector by SpringOpaqueTokenIntrospector.withIntrospectionUri(endpoint)
        .clientId(clientId)
        .clientSecret(clientSecret)
        .build()

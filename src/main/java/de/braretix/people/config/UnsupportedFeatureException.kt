/*
 * Signals an unsupported feature, which ErrorHandler answers with 403.
 */
package de.braretix.people.config

class UnsupportedFeatureException(message: String) : RuntimeException(message)

/*
 * Carries the URI and description of an external link to create.
 */
package de.braretix.people.application.model

data class CreateLinkDto(val uri: String, val description: String)

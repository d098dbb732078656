/*
 * Response form of a profile attribute's search settings, with a nullable search field id beside
 * the flags.
 */
package de.braretix.people.controller.model

data class ProfileAttributeSearchConfigurationDto(
    val name: String,
    val isVisibleOnBadge: Boolean,
    val isSearchable: Boolean,
    val isFacetable: Boolean,
    val isClickable: Boolean,
    val searchFieldId: String?,
    val isSearchInFacetsSupported: Boolean,
    val isTranslated: Boolean
)

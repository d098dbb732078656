/*
 * Typed search field ids, plus the filters applied to profile attributes and facet values.
 */
package de.braretix.people.business.search.model

data class SearchField(val id: String)

/**
 * Matches profiles whose attribute of the field is one of the values.
 */
data class SearchFilter(val field: SearchField, val values: List<String>)

/**
 * Keeps only the facet values of the field that contain the value, ignoring case.
 */
data class FacetFilter(val field: SearchField, val value: String)

package de.braretix.people.business.search.solr.model

/**
 * A profile or user group found by name; type is "profile" or "usergroup".
 */
data class SearchModel(val id: String, val type: String, val name: String)

/*
 * Request and response shapes of the profile search: a search string, filters by id and values, an
 * optional facet filter, and each found profile with its context-group flag.
 */
package de.braretix.people.application.model

import de.braretix.people.business.profile.model.Profile

data class SearchFilterModel(val id: String, val values: List<String>)

data class FacetFilterModel(val searchFieldId: String, val value: String)

data class ProfileSearchModel(
    val searchString: String = "",
    val searchFilter: List<SearchFilterModel> = emptyList(),
    val facetFilter: FacetFilterModel? = null
) {
    companion object {
        val EMPTY = ProfileSearchModel()
    }
}

data class ProfileSearchResult(val profile: Profile, val isInContextGroup: Boolean)

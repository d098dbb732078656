/*
 * Describes how one profile attribute takes part in badges, search and facets.
 */
package de.braretix.people.business.profile.model

import de.braretix.people.business.search.model.SearchField
import java.util.Optional

/**
 * One profile attribute of the search configuration (just.people.search.attributes). A searchable
 * or facetable attribute has a search field named like it.
 */
data class ProfileAttributeConfig(
    val name: String,
    val isVisibleOnBadge: Boolean = false,
    val isSearchable: Boolean = false,
    val isFacetable: Boolean = false,
    val isClickable: Boolean = false,
    val isSearchInFacetsSupported: Boolean = false,
    val isTranslated: Boolean = false
) {
    /**
     * Computed on each access. A searchable or facetable department attribute gives
     * SearchField("department"), and any other attribute gives empty. Data-class equality lets
     * getSearchConfiguration compare these fields.
     */
    val searchField: Optional<SearchField>
        get() = if (isSearchable || isFacetable) Optional.of(SearchField(name)) else Optional.empty()

    /**
     * These carry only names, with every flag false, and serve as attribute keys such as firstName
     * for sorting and birthday lists.
     */
    companion object {
        val TITLE = ProfileAttributeConfig("title")
        val FIRST_NAME = ProfileAttributeConfig("firstName")
        val LAST_NAME = ProfileAttributeConfig("lastName")
        val ADDITIONAL_TITLE = ProfileAttributeConfig("additionalTitle")
        val ACTIVE = ProfileAttributeConfig("active")
    }
}

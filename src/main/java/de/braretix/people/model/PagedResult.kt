/*
 * Paged search result handed out by the search code, with a mapper that converts rows while
 * keeping paging data and facets.
 */
package de.braretix.people.model

import com.google.common.collect.ImmutableMultimap

/**
 * One page of rows starting at offset within totalCount results, with the facet values of all
 * results.
 */
class PagedResult<T> @JvmOverloads constructor(
    val offset: Long,
    val totalCount: Long,
    val rows: List<T>,
    val facets: ImmutableMultimap<String, String> = ImmutableMultimap.of()
) {
    /**
     * Dropped rows leave offset and totalCount as they were, so a page of 10 rows with 2 nulls
     * comes back with 8 rows and the same totalCount.
     */
    fun <R : Any> mapNotNull(transform: (T) -> R?): PagedResult<R> =
        PagedResult(offset, totalCount, rows.mapNotNull(transform), facets)
}

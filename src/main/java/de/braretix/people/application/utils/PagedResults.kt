/*
 * Transforms each row of a page, keeping its offset, total count and facets unchanged.
 */
package de.braretix.people.application.utils

import de.braretix.people.model.PagedResult

object PagedResults {
    fun <T, R> map(result: PagedResult<T>, transform: (T) -> R): PagedResult<R> =
        PagedResult(result.offset, result.totalCount, result.rows.map(transform), result.facets)
}

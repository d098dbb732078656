/*
 * Carries one page of rows with its start offset, the overall total count and facets that default
 * to an empty multimap.
 */
package de.braretix.people.controller.model

import com.google.common.collect.ImmutableMultimap

class PagedResultModel<T> @JvmOverloads constructor(
    val offset: Long,
    val totalCount: Long,
    val rows: List<T>,
    val facets: ImmutableMultimap<String, String> = ImmutableMultimap.of()
)

/*
 * Copies a page's offset, total count, rows and facets into the response model.
 */
package de.braretix.people.controller

import de.braretix.people.controller.model.PagedResultModel
import de.braretix.people.model.PagedResult

fun <T> PagedResult<T>.toPagedResultModel(): PagedResultModel<T> = PagedResultModel(offset, totalCount, rows, facets)

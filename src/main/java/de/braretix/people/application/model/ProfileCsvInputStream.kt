/*
 * Produces the profile export as a byte stream that pages lazily. read drains the current buffer,
 * and nextPage refills it with the CSV lines of the next page. A short page ends the stream.
 */
package de.braretix.people.application.model

import de.braretix.people.application.utils.JustCsvUtils
import de.braretix.people.business.profile.model.Profile
import de.braretix.people.business.profile.model.ProfileAttributeConfig
import de.braretix.people.model.PagedResult
import java.io.InputStream

/**
 * The CSV of the export in UTF-8: the header line, then one line per profile. Pages are pulled at
 * offsets 0, limit, 2 * limit and so on until a page comes back short.
 */
class ProfileCsvInputStream(
    headerRow: String,
    private val pageSupplier: (Int) -> PagedResult<Profile>,
    private val attributeConfigs: List<ProfileAttributeConfig>,
    private val limit: Long
) : InputStream() {
    private var buffer = "$headerRow\n".toByteArray(Charsets.UTF_8)
    private var position = 0
    private var nextOffset = 0
    private var lastPage = false

    override fun read(): Int {
        while (position == buffer.size) {
            if (lastPage) {
                return -1
            }
            nextPage()
        }
        // Masking returns each byte as 0 to 255, so non-ASCII UTF-8 bytes are never mistaken for
        // the end marker -1.
        return buffer[position++].toInt() and 0xff
    }

    private fun nextPage() {
        val page = pageSupplier(nextOffset)
        nextOffset += limit.toInt()
        // With limit 100, pages at offsets 0 and 100 holding 100 and 40 rows end the stream after
        // the second page. A full final page costs one more fetch, which comes back empty.
        lastPage = page.rows.size < limit
        buffer = page.rows.joinToString("") { toLine(it) }.toByteArray(Charsets.UTF_8)
        position = 0
    }

    /**
     * Fields follow the configured attribute order, and a missing attribute gives an empty field.
     */
    private fun toLine(profile: Profile): String =
        attributeConfigs.joinToString(";", postfix = "\n") { JustCsvUtils.csvEscape(profile.attributes[it.name].orEmpty()) }
}

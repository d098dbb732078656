/*
 * Common text parser behind every id type's parse method: it checks an optional type prefix and
 * passes the value to the caller's factory.
 */
package de.braretix.people.model

object IdParser {
    /**
     * Takes "TYPE,value" or a bare value. Another type, or a value the factory rejects, throws
     * IllegalArgumentException.
     */
    fun <T> parse(type: ItemType, text: String, factory: (String) -> T): T {
        // Limit 2 splits at the first comma only, so "PROFILE,7" gives [PROFILE, 7] and a bare "7"
        // gives one part, which skips the prefix check.
        val parts = text.split(",", limit = 2)
        if (parts.size == 2) {
            require(parts[0] == type.name) { "Not a $type id: $text" }
        }
        // last() is the value in both cases; a NumberFormatException from toLong also fits the
        // documented contract, being an IllegalArgumentException.
        return factory(parts.last().trim())
    }
}

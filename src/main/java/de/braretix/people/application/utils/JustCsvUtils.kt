package de.braretix.people.application.utils

/**
 * Escapes single values for the semicolon-separated CSV export.
 */
object JustCsvUtils {
    /**
     * A value holding ';', '"' or a line break is quoted, with inner quotes doubled.
     */
    fun csvEscape(value: String): String =
        if (value.any { it == ';' || it == '"' || it == '\n' || it == '\r' }) {
            "\"" + value.replace("\"", "\"\"") + "\""
        } else {
            // Plain values pass unchanged: Berlin stays Berlin, while a;b becomes "a;b".
            value
        }
}

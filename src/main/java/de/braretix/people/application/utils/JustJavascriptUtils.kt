/*
 * Delegates escaping for JavaScript string literals to Spring's JavaScriptUtils.
 */
package de.braretix.people.application.utils

import org.springframework.web.util.JavaScriptUtils

object JustJavascriptUtils {
    fun javaScriptEscape(input: String): String = JavaScriptUtils.javaScriptEscape(input)
}

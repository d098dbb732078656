/*
 * Reads translated profile attribute names from properties resource bundles.
 */
package de.braretix.people.business.profile

import java.util.Locale
import java.util.ResourceBundle
import org.springframework.stereotype.Service

@Service
class ProfileAttributeTranslationService {
    /**
     * The attribute names of resource bundle profile-attributes in the locale, falling back to the
     * English base bundle rather than the server's locale.
     */
    fun getTranslatedAttributes(locale: String): Map<String, String> {
        // The no-fallback control skips the JVM default locale, and FORMAT_PROPERTIES loads only
        // .properties files, not bundle classes.
        val control = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)
        val bundle = ResourceBundle.getBundle("profile-attributes", Locale.forLanguageTag(locale), control)
        // keySet includes keys inherited from parent bundles, so a name missing in a locale bundle
        // comes from the base bundle.
        return bundle.keySet().associateWith { bundle.getString(it) }
    }
}

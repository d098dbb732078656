/*
 * Kinds of item an id can name; a constant's name is the text prefix IdParser compares.
 */
package de.braretix.people.model

enum class ItemType {
    TENANT,
    PROFILE,
    USERGROUP,
    EXTERNAL_LINK
}

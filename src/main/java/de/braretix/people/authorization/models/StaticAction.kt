/*
 * Ties each static action to the Role factory that builds its role for a target string.
 */
package de.braretix.people.authorization.models

import de.braretix.permission.client.model.Role

enum class StaticAction(private val toRole: (String) -> Role) {
    READ(Role::read),
    MANAGE(Role::manage);

    fun role(target: String): Role = toRole(target)
}

/*
 * The message ends with a colon and the id, and ErrorHandler sends it with 404.
 */
package de.braretix.people.exceptions

class NotFoundException(message: String, val id: String) : RuntimeException("$message: $id")

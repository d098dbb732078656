/*
 * Turns three exception types into status codes, with the exception message as the body: 404 for
 * not found, 403 for unsupported features, 400 for illegal arguments.
 */
package de.braretix.people.controller

import de.braretix.people.config.UnsupportedFeatureException
import de.braretix.people.exceptions.NotFoundException
import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.bind.annotation.RestControllerAdvice

@RestControllerAdvice
class ErrorHandler {
  @ExceptionHandler
  @ResponseStatus(HttpStatus.NOT_FOUND)
  fun notFound(e: NotFoundException): String? = e.message

  @ExceptionHandler
  @ResponseStatus(HttpStatus.FORBIDDEN)
  fun unsupportedFeature(e: UnsupportedFeatureException): String? = e.message

  /**
   * Also covers subclasses such as NumberFormatException.
   */
  @ExceptionHandler
  @ResponseStatus(HttpStatus.BAD_REQUEST)
  fun illegalArgument(e: IllegalArgumentException): String? = e.message
}

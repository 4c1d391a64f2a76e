/*
 * Error whose message is the model followed by its error keys, e.g. "User : email, name".
 */
package org.evvabex.domain.entities

class ValidationException(val model: String, val errors: Map<String, String>) : Error("$model : ${errors.keys.joinToString(", ")}")

/*
 * DomainError fixed to code DE001, with only the message supplied by the caller.
 */
package org.evvabex.domain.errors

class EntityNotFoundError(message: String) : DomainError("DE001", message)

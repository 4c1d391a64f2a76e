/*
 * Error carrying a code beside its message; the pair constructors take (code, message), optionally
 * appending ": " plus extra text.
 */
package org.evvabex.domain.errors

open class DomainError(val code: String, message: String) : Error(message) {

    constructor(details: Pair<String, String>) : this(details.first, details.second)
    constructor(details: Pair<String, String>, append: String) : this(details.first, details.second + ": " + append)
}

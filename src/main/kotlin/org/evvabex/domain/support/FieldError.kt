/*
 * Holds a field name, its non-null value and an error text.
 */
package org.evvabex.domain.support

class FieldError(val field: String, val value: Any, val error: String)

/*
 * Implementations turn their own fields into a Conds set of conditions.
 */
package org.evvabex.domain.models

interface EntityFilter {
    fun toConditions(): Conds
}

/*
 * Declares a single-method contract that returns an Evolution through get().
 */
package org.evvabex.domain.evolutions

interface EvolutionModule {
    fun get() : Evolution
}

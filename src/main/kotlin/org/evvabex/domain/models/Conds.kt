/*
 * Conds collects Cond entries through chained calls: each adder returns the same builder and skips
 * a null value, so optional filter fields add nothing.
 */
package org.evvabex.domain.models

class Conds {

    var join: String = "AND"
    private val conditions: MutableList<Cond> = mutableListOf<Cond>()

    fun eqi(property: String, value: String? = null) = apply{
        if (value != null) {
            conditions.add(Cond.eqi(property, value))
        }
    }

    fun like(property: String, value: String? = null) = apply {
        if (value != null) {
            conditions.add(Cond.like(property, value))
        }
    }

    fun eq(property: String, value: Any? = null) = apply {
        if (value != null) {
            conditions.add(Cond(property, value, Operator.EQ))
        }
    }

    fun `in`(property: String, value: Collection<Any>? = null) = apply {
        // An empty collection is skipped like null, so no IN condition is ever recorded over zero
        // values.
        if (value != null && value.isNotEmpty()) {
            conditions.add(Cond(property, value, Operator.IN))
        }
    }

    /**
     * Returns the backing list itself, so conditions added later also appear in it.
     */
    fun get(): List<Cond> {
        return conditions
    }
}

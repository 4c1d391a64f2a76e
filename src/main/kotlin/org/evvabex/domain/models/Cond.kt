/*
 * Cond pairs a property name, a value and an Operator; the companion factories fix the operator,
 * and eqi and like accept only String values.
 */
package org.evvabex.domain.models

data class Cond(val property: String, val value: Any, val op: Operator) {
    companion object {
        fun eqi(property: String, value: String) =
            Cond(property, value, Operator.EQI)

        fun like(property: String, value: String) =
            Cond(property, value, Operator.LIKE)

        fun eq(property: String, value: Any) =
            Cond(property, value, Operator.EQ)


        fun `in`(property: String, value: Collection<Any>) =
            Cond(property, value, Operator.IN)

    }
}

/*
 * Operator tags each Cond with how its value is matched against the property.
 */
package org.evvabex.domain.models

enum class Operator {
    EQI, LIKE, EQ, IN
}

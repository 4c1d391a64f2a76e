/*
 * Compile-time constant holding the fully qualified name of a JSON column type.
 */
package org.evvabex.domain.entities

object Entities {
    const val JSON_TYPE: String = "net.optionfactory.hj.JsonType"
}

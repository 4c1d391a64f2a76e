/*
 * A value object exposing a nullable value; out lets a VModel<Sub> serve as a VModel<Super>.
 */
package org.evvabex.domain.vo

interface VModel<out E> : VO {
    val value: E?
}

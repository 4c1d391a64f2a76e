package org.evvabex.domain.vo

import java.io.Serializable

/**
 * Can be used to represent objects without any identity, thus they are part of a DDD entity.
 */
interface VO : Serializable

package org.evvabex.commons

import java.math.BigInteger
import java.nio.ByteBuffer
import java.util.UUID

object GUID {
    /**
     * The prefix followed by the 128 bits of a new random UUID written in base 36.
     */
    fun shorten(prefix: String): String {
        val uuid = UUID.randomUUID()
        val bytes = ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()
        return prefix + BigInteger(1, bytes).toString(36)
    }

    /**
     * A new random UUID as text, with its dashes only when dashes is true.
     */
    fun generateString(dashes: Boolean): String {
        val text = UUID.randomUUID().toString()
        return if (dashes) text else text.replace("-", "")
    }
}

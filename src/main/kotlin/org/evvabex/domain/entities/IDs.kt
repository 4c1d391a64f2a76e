/*
 * Forwards id generation to GUID.shorten with a prefix, or to GUID.generateString(false).
 */
package org.evvabex.domain.entities

import org.evvabex.commons.GUID

object IDs {
    fun create(prefix: String): String {
        return GUID.shorten(prefix)
    }

    fun uuid(): String {
        return GUID.generateString(false)
    }
}

/*
 * Contract for anything exposing a mutable, nullable last-update timestamp; also Serializable.
 */
package org.evvabex.domain.entities

import java.io.Serializable
import java.util.Date

interface IUpdatedAt : Serializable {
    var updatedAt: Date?
}

/*
 * Contract for anything exposing a mutable, nullable creation timestamp; also Serializable.
 */
package org.evvabex.domain.entities

import java.io.Serializable
import java.util.Date

interface ICreatedAt : Serializable {
    var createdAt: Date?
}

/*
 * Contract for entities: a nullable id of a Serializable type and a nullable version number.
 */
package org.evvabex.domain.entities

import org.evvabex.commons.annotations.KotlinAllOpen
import java.io.Serializable

@KotlinAllOpen
interface IEntity<E : Serializable> : Serializable {
    var id: E?
    var version: Long?
}

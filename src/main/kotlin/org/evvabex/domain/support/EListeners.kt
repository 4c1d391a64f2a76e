/*
 * Lifecycle callbacks for javax.persistence that stamp the current time: before insert they set
 * createdAt, and before update they set updatedAt.
 */
package org.evvabex.domain.support

import java.util.Date

import javax.persistence.PrePersist
import javax.persistence.PreUpdate

import org.evvabex.domain.entities.ICreatedAt
import org.evvabex.domain.entities.IEntity
import org.evvabex.domain.entities.IUpdatedAt

open class EListeners {

    @PrePersist
    open fun prePersist(model: IEntity<*>) {
        // Entities not implementing ICreatedAt pass through unchanged.
        if (model is ICreatedAt) {
            model.createdAt = Date()
        }
    }

    @PreUpdate
    open fun preUpdate(model: IEntity<*>) {
        // Only updatedAt changes here, so createdAt keeps its first value.
        if (model is IUpdatedAt) {
            model.updatedAt = Date()
        }
    }

}

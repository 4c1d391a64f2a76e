/*
 * Event carrying whatever changed; isA checks its type, and getEntity returns it only when it is a
 * single IEntity.
 */
package org.evvabex.domain.events

import org.evvabex.commons.events.IEvent
import org.evvabex.domain.entities.IEntity
import kotlin.reflect.KClass

class EntityChangedEvent(private val entity: Any) : IEvent {
    fun isA(kind: KClass<*>): Boolean {
        // For collections, the type is decided by the first element
        if (entity is Collection<*>) {
            if (entity.isEmpty()) return false
            return kind.isInstance(entity.first())
        }
        // Also true when the event holds the KClass object itself.
        return kind.isInstance(entity) || kind == entity
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : IEntity<*>> getEntity(): T? {
        if (entity is IEntity<*>) return entity as T
        return null
    }
}

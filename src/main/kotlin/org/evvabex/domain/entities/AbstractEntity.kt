package org.evvabex.domain.entities

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import org.evvabex.domain.support.EListeners
import java.io.Serializable
import javax.persistence.EntityListeners
import javax.persistence.MappedSuperclass

/**
 * Equality rests on id alone, so any two AbstractEntity instances with equal ids match, whatever
 * their subclass; one whose id is still null equals only itself.
 */
@MappedSuperclass
@EntityListeners(EListeners::class)
@JsonIgnoreProperties("hibernateLazyInitializer", "handler")
abstract class AbstractEntity<E : Serializable> : IEntity<E> {

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is AbstractEntity<*> -> false
            this.id == null || this.id != other.id -> false
            else -> true
        }
    }

    /**
     * A null id hashes to 0, which keeps hashCode consistent with equals.
     */
    override fun hashCode(): Int {
        return id?.hashCode() ?: 0
    }
}

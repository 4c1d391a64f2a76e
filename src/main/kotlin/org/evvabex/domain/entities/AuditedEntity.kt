/*
 * JPA mapped superclass giving entities an id, created and updated timestamps, and an
 * optimistic-lock version starting at 0.
 */
package org.evvabex.domain.entities

import java.io.Serializable
import java.util.Date
import javax.persistence.Column
import javax.persistence.Id
import javax.persistence.MappedSuperclass
import javax.persistence.Version

@MappedSuperclass
abstract class AuditedEntity<E : Serializable> : AbstractEntity<E>(), ICreatedAt, IUpdatedAt {

    @Id
    override var id: E? = null
    /**
     * Left out of UPDATE statements, so the value written at insert persists.
     */
    @Column(updatable = false)
    override var createdAt: Date? = null
    override var updatedAt: Date? = null
    @Version @Column(name = "_version")
    override var version: Long? = 0

}

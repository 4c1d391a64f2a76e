/*
 * Maps the notes table to an entity with String ids and audit fields inherited from AuditedEntity.
 * Details are stored as JSON through the Hibernate type Entities.JSON_TYPE, and tags through
 * MapConverter.
 */
package example

import javax.persistence.Convert
import javax.persistence.Entity
import javax.persistence.Table

import org.evvabex.domain.entities.AuditedEntity
import org.evvabex.domain.entities.Entities
import org.evvabex.domain.entities.MapConverter
import org.hibernate.annotations.Type

/**
 * Every constructor parameter has a default, so Kotlin also emits the no-argument constructor that
 * JPA uses.
 */
@Entity
@Table(name = "notes")
class Note(
    var title: String = "",
    var priority: Int = 0,
    @Type(type = Entities.JSON_TYPE)
    var details: NoteDetails? = null,
    @Convert(converter = MapConverter::class)
    var tags: Map<String, Any> = emptyMap()
) : AuditedEntity<String>() {

    override fun toString(): String {
        return "Note(id=$id, title=$title, priority=$priority, details=$details, tags=$tags, createdAt=$createdAt, version=$version)"
    }
}

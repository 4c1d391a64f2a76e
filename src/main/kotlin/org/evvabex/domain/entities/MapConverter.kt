/*
 * JPA converter that stores a string-keyed map as JSON text and parses it back; a null map and a
 * null column both pass through as null.
 */
package org.evvabex.domain.entities

import org.evvabex.commons.JSON
import javax.persistence.AttributeConverter

class MapConverter : AttributeConverter<Map<String, Any>?, String?> {
    override fun convertToDatabaseColumn(attribute: Map<String, Any>?): String? {
        return if (attribute == null) null else JSON.serialize(attribute)
    }

    @Suppress("UNCHECKED_CAST")
    override fun convertToEntityAttribute(dbData: String?): Map<String, Any>? {
        return if (dbData == null) null else JSON.deserialize(dbData, Map::class) as Map<String, Any>
    }
}

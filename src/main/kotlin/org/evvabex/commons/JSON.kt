package org.evvabex.commons

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import kotlin.reflect.KClass

object JSON {
    private val mapper = jacksonObjectMapper()

    /**
     * Writes the value as JSON text.
     */
    fun serialize(value: Any): String {
        return mapper.writeValueAsString(value)
    }

    /**
     * Reads JSON text into an instance of the given class.
     */
    fun <T : Any> deserialize(text: String, type: KClass<T>): T {
        return mapper.readValue(text, type.java)
    }
}

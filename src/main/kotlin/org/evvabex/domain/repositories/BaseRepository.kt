/*
 * Generic repository contract for entities E keyed by ID, covering saving, lookup by id or
 * conditions, counting, summing and deletion. get, getBy(property, value) and existsBy(property,
 * value) have default bodies that delegate to the abstract findById and vararg Cond overloads.
 */
package org.evvabex.domain.repositories

import org.evvabex.commons.annotations.KotlinAllOpen
import org.evvabex.domain.models.Cond
import org.evvabex.domain.models.EntityFilter

@KotlinAllOpen
interface BaseRepository<E, ID> {

    /**
     * Returns null unless an implementation overrides it, so no sort is set by default.
     */
    fun defaultSorting(): String? = null

    fun <S : E> save(entity: S): S

    fun <S : E> saveAll(entities: Iterable<S>): Iterable<S>


    fun findById(id: ID): E?

    fun get(id: ID): E? {
        return findById(id)
    }

    fun existsById(id: ID): Boolean

    fun findAll(paging: Paging? = null): MutableList<E>

    fun findAll(criteria: EntityFilter?=null, paging: Paging?=null): MutableList<E>

    fun getBy(criteria: EntityFilter): E?

    fun getBy(property: String, value: Any): E? {
        // For example, getBy("code", 5) becomes getBy(Cond("code", 5, EQ)).
        return getBy(Cond.eq(property, value) )
    }

    fun existsBy(property: String, value: Any): Boolean {
        return existsBy(Cond.eq(property, value))
    }

    fun getBy(vararg criteria: Cond): E?
    fun existsBy(vararg criteria: Cond): Boolean

    fun existsBy(criteria: EntityFilter): Boolean

    fun <T> querySingleResult(query: String, params: Map<String, Any> = emptyMap()): T

    fun sumBy(property: String, where: String, params: Map<String, Any> = emptyMap()): Int

    fun count(): Long

    fun deleteById(id: ID)

    fun delete(entity: E)

    fun deleteAll()
}

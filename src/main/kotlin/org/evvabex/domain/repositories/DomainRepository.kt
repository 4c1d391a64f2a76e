/*
 * DomainRepository offers persistence operations for any IEntity type, chosen on each call by a
 * KClass argument rather than fixed per repository instance. The reified extensions below let
 * callers write get<E>(id) or count<E>() instead of passing E::class.
 */
package org.evvabex.domain.repositories

import kotlin.reflect.KClass
import org.evvabex.domain.entities.IEntity

interface DomainRepository {
    fun <E : IEntity<*>> count(domain: KClass<E>): Long

    fun <E : IEntity<*>> save(entity: E): E

    fun <E : IEntity<*>> remove(domain: KClass<E>, id: Any)

    fun <E : IEntity<*>> get(domain: KClass<E>, id: Any): E?

    fun <E : IEntity<*>> remove(entity: E)

    fun <E : IEntity<*>> findAll(domain: KClass<E>, paging: Paging? = null, defaultSort: String? = null): List<E>

    fun <E : IEntity<*>> findBy(domain: KClass<E>, criteria: Map<String, Any>, paging: Paging? = null, defaultSort: String? = null): List<E>
}

inline fun <reified E : IEntity<*>> DomainRepository.get(id: Any): E? = get(E::class, id)

inline fun <reified E : IEntity<*>> DomainRepository.remove(id: Any): Unit = remove(E::class, id)

inline fun <reified E : IEntity<*>> DomainRepository.count(): Long = count(E::class)

/**
 * Forwards paging and defaultSort unchanged, so their null defaults match those of the member
 * function.
 */
inline fun <reified E : IEntity<*>> DomainRepository.findAll(paging: Paging? = null, defaultSort: String? = null): List<E> =
    findAll(E::class, paging, defaultSort)

@file:JvmName("DomainRepositoryKt")

package org.evvabex.domain.repositories

import org.evvabex.domain.entities.IEntity

/**
 * Reified shortcuts let callers write get<E>(id) instead of passing E::class.
 */
inline fun <reified E : IEntity<*>> DomainRepository.get(id: Any): E? = get(E::class, id)

inline fun <reified E : IEntity<*>> DomainRepository.remove(id: Any): Unit = remove(E::class, id)

inline fun <reified E : IEntity<*>> DomainRepository.count(): Long = count(E::class)

inline fun <reified E : IEntity<*>> DomainRepository.findAll(paging: Paging? = null, defaultSort: String? = null): List<E> =
    findAll(E::class, paging, defaultSort)

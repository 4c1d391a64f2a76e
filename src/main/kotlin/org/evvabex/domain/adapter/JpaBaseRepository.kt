/*
 * Implements the repository contract for one entity class by delegating to a Spring Data
 * SimpleJpaRepository, which is built on first use over the injected EntityManager. Filters become
 * JPA Specifications through the list specification() extension. Paging becomes a PageRequest
 * through pageable(), with the subclass's defaultSorting() as the fallback sort. Saves and deletes
 * go through the delegate first and then publish an event. That event carries the saved entity or
 * entities, the removed entity, or only the entity class when just an id or the whole table is
 * removed.
 */
package org.evvabex.domain.adapter

import javax.persistence.EntityManager
import javax.persistence.PersistenceContext
import kotlin.reflect.KClass

import org.evvabex.domain.events.EntityChangedEvent
import org.evvabex.domain.models.Cond
import org.evvabex.domain.models.EntityFilter
import org.evvabex.domain.repositories.BaseRepository
import org.evvabex.domain.repositories.Paging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationEventPublisher
import org.springframework.data.domain.PageRequest
import org.springframework.data.jpa.domain.Specification
import org.springframework.data.jpa.repository.support.SimpleJpaRepository
import org.springframework.transaction.annotation.Transactional

/**
 * BaseRepository for one entity class over Spring Data JPA; an application's repository extends
 * it and may override defaultSorting(). Each change publishes an EntityChangedEvent.
 */
@Transactional
class JpaBaseRepository<E : Any, ID : Any>(private val domain: KClass<E>) : BaseRepository<E, ID> {

    @PersistenceContext
    lateinit var entityManager: EntityManager

    @Autowired
    lateinit var eventsPublisher: ApplicationEventPublisher

    /**
     * Lazy because entityManager is injected after construction; building the delegate in a
     * constructor or initializer would read the lateinit field before it is set.
     */
    private val jpa: SimpleJpaRepository<E, ID> by lazy { SimpleJpaRepository(domain.java, entityManager) }

    override fun <S : E> save(entity: S): S {
        val saved = jpa.save(entity)
        eventsPublisher.publishEvent(EntityChangedEvent(saved))
        return saved
    }

    override fun <S : E> saveAll(entities: Iterable<S>): Iterable<S> {
        val saved = jpa.saveAll(entities)
        // One event covers the whole batch, not one per entity.
        eventsPublisher.publishEvent(EntityChangedEvent(saved))
        return saved
    }

    override fun findById(id: ID): E? {
        return jpa.findById(id).orElse(null)
    }

    override fun existsById(id: ID): Boolean {
        return jpa.existsById(id)
    }

    override fun findAll(paging: Paging?): MutableList<E> {
        // Returns a single page only. A null paging gives the Paging() defaults, sorted by
        // defaultSorting() unless the paging names its own sort.
        return jpa.findAll(paging.pageable(defaultSorting())).content
    }

    override fun findAll(criteria: EntityFilter?, paging: Paging?): MutableList<E> {
        return jpa.findAll(specification(criteria), paging.pageable(defaultSorting())).content
    }

    override fun getBy(criteria: EntityFilter): E? {
        return first(specification(criteria))
    }

    override fun getBy(vararg criteria: Cond): E? {
        return first(criteria.toList().specification())
    }

    override fun existsBy(vararg criteria: Cond): Boolean {
        return jpa.count(criteria.toList().specification()) > 0
    }

    override fun existsBy(criteria: EntityFilter): Boolean {
        return jpa.count(specification(criteria)) > 0
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> querySingleResult(query: String, params: Map<String, Any>): T {
        val typed = entityManager.createQuery(query)
        params.forEach { (name, value) -> typed.setParameter(name, value) }
        // singleResult throws when the query yields no row or more than one; aggregates such as
        // SUM or COUNT return exactly one row.
        return typed.singleResult as T
    }

    override fun sumBy(property: String, where: String, params: Map<String, Any>): Int {
        val entity = entityManager.metamodel.entity(domain.java).name
        // SUM over no matching rows gives null, which becomes 0. With priorities 1, 2 and 3 and
        // the condition 'priority >= :min' with min 2, the result is 5.
        return querySingleResult<Number?>("SELECT SUM($property) FROM $entity WHERE $where", params)?.toInt() ?: 0
    }

    override fun count(): Long {
        return jpa.count()
    }

    override fun deleteById(id: ID) {
        jpa.deleteById(id)
        // Only the class is known here, since the entity is never loaded.
        eventsPublisher.publishEvent(EntityChangedEvent(domain))
    }

    override fun delete(entity: E) {
        jpa.delete(entity)
        eventsPublisher.publishEvent(EntityChangedEvent(entity))
    }

    override fun deleteAll() {
        jpa.deleteAll()
        eventsPublisher.publishEvent(EntityChangedEvent(domain))
    }

    private fun specification(criteria: EntityFilter?): Specification<E> {
        val conditions = criteria?.toConditions()
        return conditions?.get().orEmpty().specification(conditions?.join ?: "AND")
    }

    private fun first(specification: Specification<E>): E? {
        // The page of one row is unsorted, so with several matches the row returned is whichever
        // the database yields first.
        return jpa.findAll(specification, PageRequest.of(0, 1)).content.firstOrNull()
    }
}

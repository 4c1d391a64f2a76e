/*
 * Implements the class-agnostic DomainRepository. Each call looks up a Spring Data
 * SimpleJpaRepository by the entity's runtime class or the given KClass, from a per-class cache
 * over the one injected EntityManager, and delegates to it. Reads return single pages built by
 * pageable() with the caller's default sort. Changes are followed by an EntityChangedEvent
 * carrying the entity, or only its class when removal is by id.
 */
package org.evvabex.domain.adapter

import java.util.concurrent.ConcurrentHashMap
import javax.persistence.EntityManager
import javax.persistence.PersistenceContext
import kotlin.reflect.KClass

import org.evvabex.domain.entities.IEntity
import org.evvabex.domain.events.EntityChangedEvent
import org.evvabex.domain.models.Cond
import org.evvabex.domain.repositories.DomainRepository
import org.evvabex.domain.repositories.Paging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationEventPublisher
import org.springframework.data.jpa.repository.support.SimpleJpaRepository
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

/**
 * DomainRepository over the application's EntityManager, handing each call to Spring Data JPA for
 * the entity's class, and publishing an EntityChangedEvent after each change.
 */
@Repository
@Transactional
class JpaDomainRepository : DomainRepository {

    @PersistenceContext
    lateinit var entityManager: EntityManager

    @Autowired
    lateinit var eventsPublisher: ApplicationEventPublisher

    /**
     * Keyed by entity class. computeIfAbsent on the concurrent map builds each class's repository
     * once, even when first calls race.
     */
    private val repositories = ConcurrentHashMap<Class<*>, SimpleJpaRepository<*, Any>>()

    override fun <E : IEntity<*>> count(domain: KClass<E>): Long {
        return jpa(domain.java).count()
    }

    override fun <E : IEntity<*>> save(entity: E): E {
        val saved = jpa(entity.javaClass).save(entity)
        eventsPublisher.publishEvent(EntityChangedEvent(saved))
        return saved
    }

    override fun <E : IEntity<*>> remove(domain: KClass<E>, id: Any) {
        jpa(domain.java).deleteById(id)
        eventsPublisher.publishEvent(EntityChangedEvent(domain))
    }

    override fun <E : IEntity<*>> get(domain: KClass<E>, id: Any): E? {
        return jpa(domain.java).findById(id).orElse(null)
    }

    override fun <E : IEntity<*>> remove(entity: E) {
        jpa(entity.javaClass).delete(entity)
        eventsPublisher.publishEvent(EntityChangedEvent(entity))
    }

    override fun <E : IEntity<*>> findAll(domain: KClass<E>, paging: Paging?, defaultSort: String?): List<E> {
        return jpa(domain.java).findAll(paging.pageable(defaultSort)).content
    }

    override fun <E : IEntity<*>> findBy(domain: KClass<E>, criteria: Map<String, Any>, paging: Paging?, defaultSort: String?): List<E> {
        // Each entry becomes an equality condition, and all are joined with AND; an empty map
        // matches every row. For example, title 'Gamma' and priority 0 matches only a note with
        // both.
        val conditions = criteria.map { Cond.eq(it.key, it.value) }
        return jpa(domain.java).findAll(conditions.specification(), paging.pageable(defaultSort)).content
    }

    /**
     * One Spring Data repository per entity class, built on first use over the shared EntityManager.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <E> jpa(domain: Class<E>): SimpleJpaRepository<E, Any> {
        // Unchecked cast: the map stores wildcard types, and each entry's key is the class it was
        // built for.
        return repositories.computeIfAbsent(domain) { SimpleJpaRepository<E, Any>(domain, entityManager) } as SimpleJpaRepository<E, Any>
    }
}

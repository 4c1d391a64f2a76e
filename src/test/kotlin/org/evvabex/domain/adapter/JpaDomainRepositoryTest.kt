/*
 * Exercises the generic DomainRepository on notes through its reified extension functions. Each
 * test starts from an empty table and checks the published EntityChangedEvents in order.
 */
package org.evvabex.domain.adapter

import example.ExampleApplication
import example.Note
import org.evvabex.domain.entities.IDs
import org.evvabex.domain.events.EntityChangedEvent
import org.evvabex.domain.repositories.DomainRepository
import org.evvabex.domain.repositories.Paging
import org.evvabex.domain.repositories.count
import org.evvabex.domain.repositories.findAll
import org.evvabex.domain.repositories.get
import org.evvabex.domain.repositories.remove
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.test.context.event.ApplicationEvents
import org.springframework.test.context.event.RecordApplicationEvents

@SpringBootTest(classes = [ExampleApplication::class])
@RecordApplicationEvents
class JpaDomainRepositoryTest {

    @Autowired
    lateinit var domain: DomainRepository

    @Autowired
    lateinit var events: ApplicationEvents

    @Autowired
    lateinit var jdbc: JdbcTemplate

    @BeforeEach
    fun emptyNotes() {
        jdbc.update("DELETE FROM notes")
    }

    @Test
    fun `saves, reads, pages, filters and removes entities, publishing each change`() {
        // Saved as Beta, Alpha, Gamma; the destructured names follow the same order.
        val (beta, alpha, gamma) = listOf("Beta", "Alpha", "Gamma").map { domain.save(Note(it).apply { id = IDs.create("note_") }) }

        assertEquals("Alpha", domain.get<Note>(alpha.id!!)?.title)
        // An unknown id gives null rather than an exception.
        assertNull(domain.get<Note>("note_missing"))
        assertEquals(3, domain.count<Note>())
        // The first page of two, sorted by the given title default: Alpha, Beta.
        assertEquals(listOf("Alpha", "Beta"), domain.findAll<Note>(Paging(0, 2), "title").map { it.title })
        // Note('Gamma') keeps priority 0, so both equality conditions match it.
        assertEquals(listOf(gamma), domain.findBy(Note::class, mapOf("title" to "Gamma", "priority" to 0)))

        domain.remove<Note>(alpha.id!!)
        domain.remove(beta)
        assertEquals(listOf(gamma), domain.findAll<Note>())

        val changes = events.stream(EntityChangedEvent::class.java).toList()
        // Three saves and two removals give five events. Removal by id carries only the class,
        // which still satisfies isA.
        assertEquals(5, changes.size)
        assertTrue(changes.all { it.isA(Note::class) })
        // The first event is from saving Beta.
        assertEquals(beta, changes[0].getEntity<Note>())
    }
}

/*
 * Exercises NoteRepository over the example schema with three notes (Alpha 1, Beta 2 and Gamma 3),
 * reset before each test. Checks filters, default title sorting, JPQL queries and the events that
 * changes publish.
 */
package org.evvabex.domain.adapter

import example.ExampleApplication
import example.Note
import example.NoteFilter
import example.NoteRepository
import org.evvabex.domain.entities.IDs
import org.evvabex.domain.events.EntityChangedEvent
import org.evvabex.domain.repositories.Paging
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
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
class JpaBaseRepositoryTest {

    @Autowired
    lateinit var notes: NoteRepository

    @Autowired
    lateinit var events: ApplicationEvents

    @Autowired
    lateinit var jdbc: JdbcTemplate

    @BeforeEach
    fun saveNotes() {
        // Deleting through JDBC publishes no event, so only the repository calls below are
        // recorded.
        jdbc.update("DELETE FROM notes")
        // Inserted out of title order so that the default sort by title is visible in the results.
        notes.saveAll(listOf(Note("Gamma", 3), Note("Alpha", 1), Note("Beta", 2)).onEach { it.id = IDs.create("note_") })
    }

    private fun titles(filter: NoteFilter?) = notes.findAll(filter).map { it.title }

    @Test
    fun `filters by conditions joined with AND or OR`() {
        assertEquals(listOf("Alpha"), titles(NoteFilter(title = "ALPHA")))
        assertEquals(listOf("Gamma"), titles(NoteFilter(titleLike = "%mm%")))
        assertEquals(listOf("Alpha", "Gamma"), titles(NoteFilter(priorities = listOf(1, 3))))
        assertEquals(listOf("Beta"), titles(NoteFilter(priority = 2)))
        // AND needs both, and no note has title alpha and priority 2; with OR each condition
        // matches one note.
        assertEquals(listOf<String>(), titles(NoteFilter(title = "alpha", priority = 2)))
        assertEquals(listOf("Alpha", "Beta"), titles(NoteFilter(title = "alpha", priority = 2, join = "OR")))
        // An empty filter and a null filter both yield the always-true conjunction, so every note
        // is listed.
        assertEquals(listOf("Alpha", "Beta", "Gamma"), titles(NoteFilter()))
        assertEquals(listOf("Alpha", "Beta", "Gamma"), titles(null))

        assertEquals("Beta", notes.getBy("title", "Beta")?.title)
        assertNull(notes.getBy("title", "Zeta"))
        assertTrue(notes.existsBy("priority", 3))
        assertFalse(notes.existsBy(NoteFilter(titleLike = "Z%")))
    }

    @Test
    fun `sorts by default, computes queries and publishes changes`() {
        assertEquals(listOf("Alpha", "Beta"), notes.findAll(Paging(0, 2)).map { it.title })
        // Beta and Gamma have a priority above 1.
        assertEquals(2L, notes.querySingleResult<Long>("SELECT COUNT(n) FROM Note n WHERE n.priority > :min", mapOf("min" to 1)))
        assertEquals(5, notes.sumBy("priority", "priority >= :min", mapOf("min" to 2)))
        // No priority exceeds 3, so SUM is null and sumBy returns 0.
        assertEquals(0, notes.sumBy("priority", "priority > :min", mapOf("min" to 3)))

        val beta = notes.getBy("title", "Beta")!!
        notes.deleteById(beta.id!!)
        assertEquals(2, notes.count())
        val changes = events.stream(EntityChangedEvent::class.java).toList()
        // One event comes from saveAll in the @BeforeEach, which @RecordApplicationEvents also
        // records. The other comes from deleteById, whose event carries only the class.
        assertEquals(2, changes.size)
        assertTrue(changes.all { it.isA(Note::class) })
    }
}

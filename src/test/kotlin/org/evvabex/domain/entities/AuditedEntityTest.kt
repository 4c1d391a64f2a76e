/*
 * Checks Note's AuditedEntity behaviour against the database: audit timestamps and version on
 * insert and update, JSON and map columns read back intact, hashing of entities without ids, and
 * IDs.create prefixes. Each step runs in its own TransactionTemplate transaction, so reads load
 * from the database.
 */
package org.evvabex.domain.entities

import javax.persistence.EntityManager

import example.ExampleApplication
import example.Note
import example.NoteDetails
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.transaction.support.TransactionTemplate

@SpringBootTest(classes = [ExampleApplication::class])
class AuditedEntityTest {

    @Autowired
    lateinit var entityManager: EntityManager

    @Autowired
    lateinit var transaction: TransactionTemplate

    @Test
    fun `stamps audit fields and round trips JSON and map columns`() {
        val note = Note("draft", 0, NoteDetails("ann", 2), mapOf("color" to "red", "stars" to 3))
        note.id = IDs.create("note_")
        transaction.execute { entityManager.persist(note) }
        try {
            assertNotNull(note.createdAt)
            // updatedAt stays null until the first update.
            assertNull(note.updatedAt)

            val read = transaction.execute { entityManager.find(Note::class.java, note.id) }!!
            assertEquals(NoteDetails("ann", 2), read.details)
            // The stars value must come back as the Int 3 for the maps to compare equal.
            assertEquals(mapOf("color" to "red", "stars" to 3), read.tags)
            assertNull(read.updatedAt)

            read.title = "final"
            // read is detached here, so merge issues the update that sets updatedAt and raises
            // version to 1.
            transaction.execute { entityManager.merge(read) }
            val updated = transaction.execute { entityManager.find(Note::class.java, note.id) }!!
            assertEquals("final", updated.title)
            assertNotNull(updated.updatedAt)
            assertEquals(1L, updated.version)
        } finally {
            // Removal runs even when an assertion fails. The row is found again first because
            // remove needs a managed entity.
            transaction.execute { entityManager.remove(entityManager.find(Note::class.java, note.id)) }
        }
    }

    @Test
    fun `keeps entities without ids apart`() {
        // Two notes with null ids must not collapse into one set element.
        assertEquals(2, hashSetOf(Note("a"), Note("b")).size)
    }

    @Test
    fun `creates distinct ids that start with the prefix`() {
        val ids = List(2) { IDs.create("note_") }
        assertNotEquals(ids[0], ids[1])
        assertTrue(ids.all { it.startsWith("note_") && it.length > "note_".length })
    }
}

package example

import javax.persistence.EntityManager

import org.evvabex.domain.entities.IDs
import org.springframework.boot.runApplication
import org.springframework.transaction.support.TransactionTemplate

/**
 * Saves two notes and prints them as read back from the database.
 */
fun main(args: Array<String>) {
    runApplication<ExampleApplication>(*args).use { context ->
        val entityManager = context.getBean(EntityManager::class.java)
        val transaction = context.getBean(TransactionTemplate::class.java)
        val ids = listOf(
            Note("Shopping", NoteDetails("ann", 1), mapOf("color" to "green")),
            Note("Reading", NoteDetails("bob", 3), mapOf("color" to "blue", "stars" to 4))
        ).map { note ->
            note.id = IDs.create("note_")
            transaction.execute { entityManager.persist(note) }
            note.id
        }
        entityManager.clear()
        ids.forEach { println("read back: " + entityManager.find(Note::class.java, it)) }
    }
}

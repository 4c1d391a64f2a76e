/*
 * Runs the example application as a plain program and drives the generic DomainRepository and the
 * typed NoteRepository against the same notes table.
 */
package example

import org.evvabex.domain.entities.IDs
import org.evvabex.domain.repositories.DomainRepository
import org.evvabex.domain.repositories.Paging
import org.springframework.boot.runApplication

/**
 * Saves two notes, finds one with a filter, deletes both, and prints each step as read back from
 * the database.
 */
fun main(args: Array<String>) {
    // use closes the application context when the block ends, even after an exception.
    runApplication<ExampleApplication>(*args).use { context ->
        val domain = context.getBean(DomainRepository::class.java)
        val notes = context.getBean(NoteRepository::class.java)
        val saved = listOf(
            Note("Shopping", 2, NoteDetails("ann", 1), mapOf("color" to "green")),
            Note("Reading", 1, NoteDetails("bob", 3), mapOf("color" to "blue", "stars" to 4))
        ).map { note ->
            note.id = IDs.create("note_")
            domain.save(note)
        }
        saved.forEach { println("saved: " + domain.get(Note::class, it.id!!)) }
        // 'Shop%' is a LIKE pattern, so only 'Shopping' is printed.
        notes.findAll(NoteFilter(titleLike = "Shop%"), Paging(0, 10)).forEach { println("found: $it") }
        saved.forEach { domain.remove(it) }
        // Counts the saved notes still present; after the removals this is 0.
        println("deleted: ${saved.size}, left: " + saved.count { notes.existsById(it.id!!) })
    }
}

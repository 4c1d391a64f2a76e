package example

/**
 * Stored as JSON in the notes table.
 */
data class NoteDetails(val author: String, val pages: Int)

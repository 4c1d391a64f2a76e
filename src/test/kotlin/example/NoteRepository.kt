package example

import org.evvabex.domain.adapter.JpaBaseRepository
import org.springframework.stereotype.Repository

@Repository
class NoteRepository : JpaBaseRepository<Note, String>(Note::class) {

    /**
     * Notes are listed by title unless a query asks for another order.
     */
    override fun defaultSorting() = "title"
}

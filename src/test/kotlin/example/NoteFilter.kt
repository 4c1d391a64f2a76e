/*
 * Turns optional note criteria into the condition list that JpaBaseRepository converts to a JPA
 * Specification.
 */
package example

import org.evvabex.domain.models.Conds
import org.evvabex.domain.models.EntityFilter

/**
 * Criteria for notes; a field left null adds no condition.
 */
data class NoteFilter(
    val title: String? = null,
    val titleLike: String? = null,
    val priority: Int? = null,
    val priorities: Collection<Any>? = null,
    val join: String = "AND"
) : EntityFilter {

    override fun toConditions(): Conds {
        // title matches case-insensitively, so 'ALPHA' finds 'Alpha'; titleLike is a raw LIKE
        // pattern.
        val conditions = Conds().eqi("title", title).like("title", titleLike).eq("priority", priority).`in`("priority", priorities)
        conditions.join = join
        return conditions
    }
}

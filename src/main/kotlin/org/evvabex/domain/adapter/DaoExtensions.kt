/*
 * Turns optional paging input into a Spring Data PageRequest and a list of Cond filters into a JPA
 * Specification for repository queries.
 */
package org.evvabex.domain.adapter

import org.evvabex.domain.models.Cond
import org.evvabex.domain.models.Operator
import org.evvabex.domain.repositories.Paging
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.data.jpa.domain.Specification

fun Paging?.pageable(defaultSort: String? = null): PageRequest {
    if (this == null) {
        return Paging().pageable(defaultSort)
    }

    val sort = this.sort

    // Sort comes from the paging when non-blank, else from defaultSort, else it is left out; with
    // sort null and defaultSort "name", the page is ordered by name.
    if (sort.isNullOrBlank()) {
        if (defaultSort.isNullOrBlank()) {
            return PageRequest.of(this.page, this.size)
        }
    }

    return PageRequest.of(this.page, this.size, Sort.by(if (sort.isNullOrBlank()) defaultSort!! else sort))

}

/**
 * The entities that meet every condition, or any of them when join is "OR"; no condition matches
 * every entity.
 */
fun <E> List<Cond>.specification(join: String = "AND"): Specification<E> = Specification { root, _, builder ->
    val predicates = map {
        when (it.op) {
            Operator.EQ -> builder.equal(root.get<Any>(it.property), it.value)
            // EQI lowercases both the column and the value; EQI and LIKE need a String value and
            // IN a Collection, or the cast throws.
            Operator.EQI -> builder.equal(builder.lower(root.get(it.property)), (it.value as String).lowercase())
            Operator.LIKE -> builder.like(root.get(it.property), it.value as String)
            Operator.IN -> root.get<Any>(it.property).`in`(it.value as Collection<*>)
        }
    }.toTypedArray()
    when {
        predicates.isEmpty() -> builder.conjunction()
        // Only the exact string "OR" joins with OR; any other join value combines the predicates
        // with AND.
        join == "OR" -> builder.or(*predicates)
        else -> builder.and(*predicates)
    }
}

/*
 * Paging carries page, size and sort; withDefaultSorting fills in sort only when it is null or
 * blank.
 */
package org.evvabex.domain.repositories

data class Paging(val page: Int = 0, val size: Int = 100, var sort: String? = null) {
    companion object {
        fun sort(value: String) = Paging().withDefaultSorting(value)
    }
}

/**
 * Changes a non-null receiver in place and returns it; a null receiver yields a new Paging.
 */
fun Paging?.withDefaultSorting(default: String) =
    if (this == null) Paging(sort = default) else apply {
        if (sort.isNullOrBlank()) sort = default
    }

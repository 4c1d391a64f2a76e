@file:JvmName("PagingKt")

package org.evvabex.domain.repositories

/**
 * An explicit sort is kept. A blank one is replaced in place on the existing Paging. Null gives a
 * new Paging.
 */
fun Paging?.widthDefaultSorting(default: String) =
    if (this == null) Paging(sort = default) else apply {
        if (sort.isNullOrBlank()) sort = default
    }

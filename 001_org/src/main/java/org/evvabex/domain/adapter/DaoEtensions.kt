package org.evvabex.domain.adapter

import org.evvabex.domain.repositories.Paging
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort

/**
 * A null Paging falls back to the defaults of Paging().
 */
fun Paging?.pageable(defaultSort: String? = null): PageRequest {
    if (this == null) {
        return Paging().pageable(defaultSort)
    }

    val sort = this.sort

    if (sort.isNullOrBlank()) {
        if (defaultSort.isNullOrBlank()) {
            return PageRequest.of(this.page, this.size)
        }
    }

    // Reached only when sort or defaultSort is non-blank, so the !! holds; the query's own sort
    // wins.
    return PageRequest.of(this.page, this.size, Sort.by(if (sort.isNullOrBlank()) defaultSort!! else sort))

}

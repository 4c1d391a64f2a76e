/*
 * Checks how a Paging, possibly null or with a blank sort, turns into a Spring PageRequest, and
 * how withDefaultSorting fills in a missing sort.
 */
package org.evvabex.domain.adapter

import org.evvabex.domain.repositories.Paging
import org.evvabex.domain.repositories.withDefaultSorting
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.data.domain.Sort

class PagingTest {

    @Test
    fun `pageable falls back to defaults and keeps an explicit sort`() {
        // A null Paging uses the Paging() defaults: page 0, size 100, unsorted.
        val none = (null as Paging?).pageable()
        assertEquals(0, none.pageNumber)
        assertEquals(100, none.pageSize)
        assertTrue(none.sort.isUnsorted)

        // A blank sort counts as absent, so the default 'title' applies.
        assertEquals(Sort.by("title"), Paging(1, 5, " ").pageable("title").sort)
        assertEquals(Sort.by("priority"), Paging(sort = "priority").pageable("title").sort)
    }

    @Test
    fun `default sorting is taken only where no sort is set`() {
        assertEquals("title", Paging.sort("title").sort)
        assertEquals("priority", Paging(sort = "priority").withDefaultSorting("title").sort)
        // An empty sort is replaced; a non-empty one is kept.
        assertEquals("title", Paging(sort = "").withDefaultSorting("title").sort)
        assertEquals("title", (null as Paging?).withDefaultSorting("title").sort)
    }
}

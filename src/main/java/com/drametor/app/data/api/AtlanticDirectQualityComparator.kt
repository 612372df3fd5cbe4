package com.drametor.app.data.api

import com.drametor.app.data.model.Quality

/**
 * Orders qualities by res in descending order, so sorting with it puts the highest resolution
 * first.
 */
class AtlanticDirectQualityComparator : Comparator<Quality> {
    override fun compare(a: Quality, b: Quality): Int =
        compareValues(b.res, a.res)
}

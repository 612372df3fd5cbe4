package com.drametor.app.data.api

import com.drametor.app.data.model.Quality
import java.util.Comparator
import kotlin.comparisons.compareValues

// Orders qualities from the highest resolution to the lowest.
internal class QualityResDescending : Comparator<Quality> {
    /**
     * Swapping a and b reverses natural order, so larger res comes first.
     */
    override fun compare(a: Quality, b: Quality) = compareValues(b.res, a.res)
}

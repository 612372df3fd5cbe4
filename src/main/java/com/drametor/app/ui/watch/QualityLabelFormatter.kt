/*
 * Builds keys like 720_2 from a quality's resolution and list index.
 */
package com.drametor.app.ui.watch

import com.drametor.app.data.model.Quality

internal object QualityLabelFormatter : (Int, Quality) -> String {
    override fun invoke(i: Int, q: Quality): String = "${q.res}_$i"
}

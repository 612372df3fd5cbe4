/*
 * Builds lazy-list keys from resolution and index, e.g. res 720 at index 2 gives "720_2".
 */
package com.drametor.app.ui.watch

import com.drametor.app.data.model.Quality

private object QualityKey : kotlin.jvm.functions.Function2<Int, Quality, String> {
    override fun invoke(
        index: Int,
        q: Quality,
    ): String = "${q.res}_$index"
}

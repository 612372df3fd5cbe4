/*
 * Function object of type (PdItem) -> Unit that forwards each received PdItem, with its fixed pid
 * and both states, to openPd.
 */
package com.drametor.app.ui.shorts

import androidx.compose.runtime.MutableState
import com.drametor.app.data.model.MovieItem
import com.drametor.app.data.model.PdItem

    internal class OpenPdAction(
    private val pid: String,
    private val items: MutableState<List<MovieItem>>,
    private val activeIndex: MutableState<Int>
) : (PdItem) -> Unit {
    override fun invoke(pd: PdItem) = openPd(items, activeIndex, pid, pd)
}

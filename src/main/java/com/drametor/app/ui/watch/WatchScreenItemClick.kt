/*
 * Item-click callback that ignores the clicked MovieItem and does nothing.
 */
package com.drametor.app.ui.watch

import com.drametor.app.data.model.MovieItem

internal object WatchScreenItemClick : (MovieItem) -> Unit { override fun invoke(m: MovieItem) {} }

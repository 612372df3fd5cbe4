/*
 * Wraps opening one given item into a callback with no arguments.
 */
package com.drametor.app.ui.shorts

import com.drametor.app.data.model.MovieItem

internal fun openHero(onOpen: (MovieItem) -> Unit, item: MovieItem): () -> Unit = { onOpen(item) }

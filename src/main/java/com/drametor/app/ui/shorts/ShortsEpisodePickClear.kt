/*
 * Builds a callback that clears the pending episode pick by setting it to null.
 */
package com.drametor.app.ui.shorts

import androidx.compose.runtime.MutableState

fun clearEpPick(epPick: MutableState<Pair<String, Int>?>): () -> Unit = { epPick.value = null }

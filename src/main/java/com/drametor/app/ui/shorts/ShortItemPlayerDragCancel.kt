/*
 * Clears the pending scrub position when a horizontal drag is cancelled, without seeking.
 */
package com.drametor.app.ui.shorts

import androidx.compose.runtime.MutableState

internal class ShortItemPlayerDragCancel(private val scrubMs: MutableState<Long?>) : () -> Unit {

	override fun invoke() {
		scrubMs.value = null
	}
}

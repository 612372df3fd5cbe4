/*
 * An (Int) -> Unit callback that ignores its argument and does nothing.
 */
package com.drametor.app.ui.shorts

internal class ShortItemPlayerNoOpIntCallback : (Int) -> Unit {
	override fun invoke(value: Int) {}
}

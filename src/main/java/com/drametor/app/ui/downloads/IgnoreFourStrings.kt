/*
 * No-op callback that discards all four String arguments, matching the shape OpenChapterAction
 * invokes.
 */
package com.drametor.app.ui.downloads

object IgnoreFourStrings : (String, String, String, String) -> Unit {
    override fun invoke(p1: String, p2: String, p3: String, p4: String) {
    }
}

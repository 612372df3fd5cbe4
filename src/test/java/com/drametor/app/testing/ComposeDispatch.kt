package com.drametor.app.testing

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor

/**
 * Robolectric clears the main looper between tests. A dispatch that Compose's UI dispatcher posted just
 * then (a state write while the last test tore down) is lost, and the dispatcher waits for it for good:
 * global snapshot changes are then never applied and Compose never gets idle in any later test.
 * Posting its dispatch callback again lets it run what it holds; with nothing held it does nothing.
 */
fun resumeComposeUiDispatcher() {
    val main = Looper.getMainLooper()
    if (main == null || Looper.myLooper() != main) return
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
    fun field(name: String) = dispatcher.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(dispatcher)
    (field("handler") as Handler).post(field("dispatchCallback") as Runnable)
}

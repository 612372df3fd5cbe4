/*
 * Singleton callback whose invoke does nothing, for wherever a () -> Unit is required.
 */
package com.drametor.app.ui.profile

/** No-op callback. */
internal object ProfileScreenNoOpOne : () -> Unit {
    override fun invoke() {}
}

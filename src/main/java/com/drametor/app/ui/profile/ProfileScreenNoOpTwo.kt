/*
 * Shared singleton with an empty invoke, giving callers a () -> Unit without effect.
 */
package com.drametor.app.ui.profile

/** No-op callback. */
internal object ProfileScreenNoOpTwo : () -> Unit {
    override fun invoke() {}
}

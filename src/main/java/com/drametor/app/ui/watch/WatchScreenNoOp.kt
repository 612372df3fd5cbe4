/*
 * Shared no-argument callback that does nothing when invoked.
 */
package com.drametor.app.ui.watch

internal object WatchScreenNoOp : () -> Unit { override fun invoke() {} }

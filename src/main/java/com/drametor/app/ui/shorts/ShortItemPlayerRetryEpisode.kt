package com.drametor.app.ui.shorts

import kotlin.jvm.internal.Ref

/**
 * A page's own retry holder. Starts as an empty lambda, so invoking it before reassignment does
 * nothing.
 */
internal fun retryEpisode() = Ref.ObjectRef<() -> Unit>().apply { element = { } }

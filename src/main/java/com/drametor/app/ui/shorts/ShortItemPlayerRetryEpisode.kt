package com.drametor.app.ui.shorts

import kotlin.jvm.internal.Ref

/**
 * Starts as an empty lambda, so invoking it before reassignment does nothing.
 */
private val retryEpisode = Ref.ObjectRef<() -> Unit>().apply { element = { } }

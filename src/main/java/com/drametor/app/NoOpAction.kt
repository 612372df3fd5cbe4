package com.drametor.app

// No-op `() -> Unit`.
internal object NoOpAction : () -> Unit { override fun invoke() {} }

package com.drametor.app.ui.watch

/** Default retry action for playback; does nothing. */
internal val retryPlayback: () -> Unit = {}

/*
 * Shared no-op callback for places that need a () -> Unit but do nothing.
 */
package com.drametor.app.ui.search

internal val emptyAction: () -> Unit = {}

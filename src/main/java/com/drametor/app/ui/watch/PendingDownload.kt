/*
 * Bundles an OfflineMeta with a URL string; data-class equality compares both fields.
 */
package com.drametor.app.ui.watch

import com.drametor.app.data.local.OfflineMeta

internal data class PendingDownload(val meta: OfflineMeta, val url: String)

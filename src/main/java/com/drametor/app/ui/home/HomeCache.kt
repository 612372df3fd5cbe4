/*
 * Keeps one process-wide discover response in a mutable singleton.
 */
package com.drametor.app.ui.home

import com.drametor.app.data.model.DiscoverResponse

object HomeCache {
    /**
     * Null until some caller stores a response.
     */
    var cachedDiscover: DiscoverResponse? = null
}

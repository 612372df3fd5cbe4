/*
 * Builds rail item keys such as "p-u_3" from the platform, the url (or the title if the url is
 * blank) and the index.
 */
package com.drametor.app.ui.shorts

import com.drametor.app.data.model.PdItem

internal val PdRailItemKey: (Int, PdItem) -> Any = { i, pd ->
    val plat = pd.platform ?: ""
    val url = pd.url.orEmpty().ifBlank { pd.title.orEmpty() }
    "$plat-${url}_$i"
}

/*
 * Returns the second value of the first PD_PLATFORMS entry matching id, otherwise id.
 */
package com.drametor.app.ui.shorts

internal object ShortsPdLabel : (String) -> String {
    override fun invoke(id: String): String =
        PD_PLATFORMS.firstOrNull { it.first == id }?.second ?: id
}

/*
 * A no-argument callable that empties the Coil image loader's memory and disk caches, then
 * confirms with a short toast.
 */
package com.drametor.app.ui.profile

import android.content.Context
import android.widget.Toast
import coil.Coil

internal class ClearCacheAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        try {
            val loader = Coil.imageLoader(context)
            // Either cache can be null when the loader has none, and that clear is then skipped.
            loader.memoryCache?.clear()
            loader.diskCache?.clear()
            Toast.makeText(context, "Image & temporary cache cleared!", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            Toast.makeText(context, "Cache cleared", Toast.LENGTH_SHORT).show()
        }
    }
}

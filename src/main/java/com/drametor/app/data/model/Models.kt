package com.drametor.app.data.model

/**
 * Returns the poster URL with an OSS resize-to-[width] + WebP transform appended
 * for CDN-hosted posters. Non-CDN URLs are returned unchanged; a blank poster
 * yields an empty string.
 */
fun MovieItem.optimizedPoster(width: Int = 360): String {
    if (poster.isBlank()) return ""
    val isCdn = poster.contains("aoneroom.com") || poster.contains("hakunaymatata.com")
    if (!isCdn) return poster
    // Joins with & when a query already exists, keeping its parameters, e.g.
    // p.jpg?t=1&x-oss-process=...
    val sep = if (poster.contains("?")) "&" else "?"
    return "$poster${sep}x-oss-process=image/resize,w_$width/format,webp"
}

/*
 * Renders a small bold text badge naming a novel's source, written as a raw composable body that
 * takes the Composer and change bits itself. The source string picks the label, isMf picks the
 * text colour, and the text is composed straight into the caller's composer.
 */
package com.drametor.app.ui.novels

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.data.model.NovelItem
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.outfitFontFamily

@Suppress("UNCHECKED_CAST")
internal class NovelSourceBadge(
    private val novel: NovelItem,
    private val isMf: Boolean,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Change bits masked with 11 equal to 2, with a composer that allows skipping, keep the
        // previous output; e.g. changed 2 skips, while changed 3 runs the body.
        if (changed and 11 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Matching is exact and case-sensitive, so any other source, such as MangaDex, shows
            // NOVEL.
            val label =
                when (novel.source) {
                    "mangafire" -> "MANGAFIRE"
                    "mangadex" -> "MANGADEX"
                    else -> "NOVEL"
                }
            val badge: @Composable () -> Unit = {
                Text(
                    text = label,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                    color = if (isMf) Color.Black else brandAccent,
                    fontSize = 7.5.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = outfitFontFamily,
                )
            }
            // Runs the composable body with the caller's composer
            (badge as (Composer, Int) -> Unit)(composer, 0)
        }
    }
}

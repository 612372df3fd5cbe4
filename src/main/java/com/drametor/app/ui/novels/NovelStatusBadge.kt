/*
 * Renders a novel's status as a small bold white text badge, written as a raw composable body that
 * takes the Composer and change bits itself and composes into the caller's composer.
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
import com.drametor.app.ui.theme.outfitFontFamily
import java.util.Locale

@Suppress("UNCHECKED_CAST")
internal class NovelStatusBadge(
    private val novel: NovelItem,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Change bits masked with 11 equal to 2, with a skipping composer, keep the previous
        // output instead of rebuilding the text.
        if (changed and 11 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Locale.ROOT keeps uppercasing independent of the device language, e.g. ongoing
            // becomes ONGOING everywhere; an empty status gives an empty badge.
            val status = novel.status.uppercase(Locale.ROOT)
            val badge: @Composable () -> Unit = {
                Text(
                    text = status,
                    modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
                    color = Color.White,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = outfitFontFamily,
                )
            }
            // Runs the composable body with the caller's composer
            (badge as (Composer, Int) -> Unit)(composer, 0)
        }
    }
}

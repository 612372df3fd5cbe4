/*
 * Renders one search suggestion chip as a raw lazy list item body taking the item scope, index,
 * Composer and change bits. It works out its own change bits, skips when those bits and the
 * composer allow, and otherwise draws a bordered rounded surface whose click handler receives the
 * cleaned category plus the shared search, paging and list state, the coroutine scope and the
 * repository.
 */
package com.drametor.app.ui.novels

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.model.NovelItem
import com.drametor.app.ui.theme.brandAccent
import kotlinx.coroutines.CoroutineScope

@Suppress("UNCHECKED_CAST")
class SuggestionChipItem(
    private val items: List<String>,
    private val searchQuery: MutableState<String>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val hasMore: MutableState<Boolean>,
    private val repository: MovieRepository,
    private val novelsList: MutableState<List<NovelItem>>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        // When the incoming bits say nothing about itemScope, the composer is asked: 4 marks it
        // changed, 2 unchanged.
        if (changed and 6 == 0) {
            dirty = changed or if (composer.changed(itemScope)) 4 else 2
        }
        // Likewise for index in the next bit pair: 32 marks it changed, 16 unchanged.
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // E.g. incoming 128 with both unchanged gives 146 and skips; a changed index gives 162,
        // which masks to 130, so the chip redraws.
        if (dirty and 147 == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // An index outside items throws here.
            val item = items[index]
            // The emoji is stripped only for the click, e.g. 🔥 Romance becomes Romance, while the
            // chip's text keeps the original item.
            val category = item
                .replace("🔥", "")
                .trim()
            val card: @Composable () -> Unit = {
                Surface(
                    modifier = Modifier.clickable(
                        onClick = SuggestionClick(
                            category, searchQuery, scope, loading, page, hasMore, repository, novelsList,
                        ),
                    ),
                    shape = RoundedCornerShape(10.dp),
                    color = Color.White.copy(alpha = 0.08f),
                    border = BorderStroke(0.5.dp, brandAccent.copy(alpha = 0.35f)),
                ) {
                    SuggestionText(item)()
                }
            }
            // Runs the composable body with the caller's composer
            (card as (Composer, Int) -> Unit)(composer, 0)
        }
    }
}

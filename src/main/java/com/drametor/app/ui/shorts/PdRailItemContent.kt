/*
 * Draws one card of a horizontal rail of PdItem entries: a 96 by 128 dp rounded thumbnail with a
 * platform badge in its bottom-end corner and up to two lines of title beneath it. The class keeps
 * the item list and an onOpen callback, and invoke builds the card for one index, so the same
 * instance can serve every position of a lazy list.
 */
package com.drametor.app.ui.shorts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.drametor.app.data.model.PdItem
import com.drametor.app.ui.components.imgProxy
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.outfitFontFamily

internal class PdRailItemContent(
    private val items: List<PdItem>,
    private val onOpen: (PdItem) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val thumb = item.thumb.orEmpty()
        // Null or blank titles become "Short Drama"; the result is also the image's content
        // description, so that is never empty.
        val title = item.title.orEmpty().ifBlank { "Short Drama" }
        // A null or blank platform shows the badge text "pydrama".
        val platform = item.platform.orEmpty().ifBlank { "pydrama" }
        // The whole column, image and caption together, is the tap target, and its 96 dp width
        // matches the box so the title wraps within the card.
        Column(
            modifier = Modifier
                .width(96.dp)
                .clickable { onOpen(item) },
        ) {
            // The dark fill is what stays visible when thumb is blank and no image is drawn.
            Box(
                modifier = Modifier
                    .width(96.dp)
                    .height(128.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF20242F)),
            ) {
                // Blank thumbnails skip the image request entirely; otherwise the URL goes through
                // imgProxy and is cropped to fill the clipped box.
                if (thumb.isNotBlank()) {
                    AsyncImage(
                        model = ImageRequest.Builder(LocalContext.current)
                            .data(imgProxy(thumb))
                            .crossfade(true)
                            .build(),
                        contentDescription = title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                // Badge platform
                Surface(
                    modifier = Modifier.align(Alignment.BottomEnd),
                    shape = RoundedCornerShape(topStart = 8.dp),
                    color = Color.Black.copy(alpha = 0.7f),
                ) {
                    Text(
                        platform,
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                        color = brandAccent,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = outfitFontFamily,
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            // Long titles stop at two lines ending with an ellipsis.
            Text(
                title,
                color = Color(0xFFE5E7EB),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = outfitFontFamily,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}

/*
 * Renders the watch screen's control panel as one lazy-list item: an audio-language dropdown, a
 * season dropdown, and a horizontal strip of episode tiles. All state is hoisted into MutableState
 * parameters owned by the caller, so this composable reads them to draw and writes them on clicks,
 * and other readers see the changes. Choosing an audio language updates the ExoPlayer's audio and
 * text track preferences and records the matched caption index. It then rebuilds the HLS media
 * item with that caption and resumes at the current position. Choosing a season resets the episode
 * to "Episode 1", and the season's maxEp decides how many tiles appear, each marked locked or free
 * through a premium check.
 */
package com.drametor.app.ui.watch

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import com.drametor.app.data.model.Caption
import com.drametor.app.data.model.SeasonItem

@Composable
internal fun LazyItemScope.WatchScreenPanelItem(
    seasonsList: List<SeasonItem>,
    langOptions: List<String>,
    audioTrackState: MutableState<String>,
    captionsState: MutableState<List<Caption>>,
    exoPlayer: ExoPlayer,
    currentStreamUrlState: MutableState<String>,
    selectedSubIndexState: MutableState<Int>,
    currentSeasonState: MutableState<String>,
    currentEpisodeState: MutableState<String>,
    isPremiumUser: MutableState<Boolean>
) {
    // Stacks the selector row above the episode strip, and the 16dp top padding separates the
    // panel from the item above it in the lazy list.
    Column(modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
        // Audio and season selectors
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The audio selector is left out entirely when there are no language options, so the
            // season selector then sits alone at the start of the row.
            if (langOptions.isNotEmpty()) {
                // Open flag for the audio menu; remember keeps it across recompositions of this
                // item, and it starts closed whenever the item enters composition again.
                val audioMenuOpen = remember { mutableStateOf(false) }
                // The Box anchors the DropdownMenu to the chip, so the menu opens at the chip's
                // position.
                Box {
                    // Tapping the chip only opens the menu; choosing a language happens in each
                    // menu item's onClick.
                    Surface(
                        modifier = Modifier.clickable { audioMenuOpen.value = true },
                        shape = RoundedCornerShape(6.dp),
                        color = Color(0xFF1E222A),
                        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.12f))
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Shows the stored audio label as it is, so whatever the caller seeds
                            // into audioTrackState appears here before the user picks anything.
                            Text(
                                audioTrackState.value,
                                color = Color.White,
                                fontSize = 12.sp
                            )
                            Icon(
                                Icons.Default.KeyboardArrowDown,
                                contentDescription = null,
                                tint = Color.Gray,
                                modifier = Modifier.size(16.dp)
                            )
                        }
                    }
                    // Dismissing the menu, by tapping outside or pressing back, closes it without
                    // touching the player or any state.
                    DropdownMenu(
                        expanded = audioMenuOpen.value,
                        onDismissRequest = { audioMenuOpen.value = false },
                        modifier = Modifier.background(Color(0xFF1E222A))
                    ) {
                        // One item per option, in langOptions order, with the current choice
                        // tinted green. On click the label is looked up in langCodeMap; a missing
                        // entry gives an empty code, and ifEmpty turns that into a null preferred
                        // audio language, which clears the preference instead of asking for a
                        // language.
                        langOptions.forEach { lang ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        lang,
                                        color = if (audioTrackState.value == lang) Color(
                                            0xFF4CAF50
                                        ) else Color.White,
                                        fontSize = 14.sp
                                    )
                                },
                                onClick = {
                                    audioTrackState.value = lang
                                    audioMenuOpen.value = false
                                    val langCode = langCodeMap[lang] ?: ""
                                    // The reload below then plays the audio track of this language.
                                    exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
                                        .setPreferredAudioLanguage(langCode.ifEmpty { null })
                                        .build()
                                    // Find subtitle matching new audio track
                                    val newSubIdx =
                                        captionsState.value.indexOfFirst { it.l.startsWith(langCode) }
                                    if (newSubIdx >= 0) {
                                        // Reached when some caption's l starts with langCode; with
                                        // an empty langCode the first caption always qualifies,
                                        // since every string starts with the empty string.
                                        // Clearing text overrides lets the preferred language
                                        // drive selection, and re-enabling the text type undoes an
                                        // earlier disable from the else branch.
                                        exoPlayer.trackSelectionParameters =
                                            exoPlayer.trackSelectionParameters.buildUpon()
                                                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                                .setPreferredTextLanguage(captionsState.value[newSubIdx].l)
                                                .build()
                                        // Stores the position of the match within captionsState as
                                        // it is now, so the index stays meaningful only while that
                                        // list is unchanged.
                                        selectedSubIndexState.value = newSubIdx
                                    } else {
                                        // With no matching caption the text track type is disabled
                                        // outright, so the player shows no subtitles rather than
                                        // picking one by its own defaults.
                                        exoPlayer.trackSelectionParameters =
                                            exoPlayer.trackSelectionParameters.buildUpon()
                                                .setTrackTypeDisabled(
                                                    C.TRACK_TYPE_TEXT,
                                                    true
                                                )
                                                .build()
                                        // -1 is the value for no subtitle, the same value
                                        // indexOfFirst returns when nothing matches.
                                        selectedSubIndexState.value = -1
                                    }
                                    // Reload the stream at the current position with the new
                                    // audio language.
                                    val currentUrl = currentStreamUrlState.value
                                    if (currentUrl.isNotEmpty()) {
                                        // Position and play state are captured before the item is
                                        // replaced, so the reload resumes at the same point and in
                                        // the same playing or paused state.
                                        val currentPos = exoPlayer.currentPosition
                                        val playWhenReady = exoPlayer.playWhenReady
                                        // The stream is always declared as HLS (M3U8), and it
                                        // carries at most one side-loaded subtitle: the matched
                                        // caption, or none when newSubIdx is -1.
                                        val mediaItem = MediaItem.Builder()
                                            .setUri(currentUrl)
                                            .setMimeType(MimeTypes.APPLICATION_M3U8)
                                            .setSubtitleConfigurations(
                                                if (newSubIdx >= 0) {
                                                    val sub = captionsState.value[newSubIdx]
                                                    val fileUrl = sub.file
                                                    // A non-empty mimeType on the caption wins;
                                                    // otherwise the file extension decides, and anything
                                                    // not ending in .srt falls back to WebVTT. For
                                                    // example, an empty mimeType with a file ending
                                                    // "ep1.srt" gives SubRip, while one ending "ep1.ass"
                                                    // gives WebVTT.
                                                    val subMime = when {
                                                        sub.mimeType.isNotEmpty() -> sub.mimeType
                                                        fileUrl.endsWith(".srt") -> MimeTypes.APPLICATION_SUBRIP
                                                        fileUrl.endsWith(".vtt") -> MimeTypes.TEXT_VTT
                                                        else -> MimeTypes.TEXT_VTT
                                                    }
                                                    // The single configuration is flagged both default
                                                    // and forced and given the subtitle role. Its
                                                    // language is the same value passed to
                                                    // setPreferredTextLanguage above, so the preference
                                                    // and the side-loaded track agree.
                                                    listOf(
                                                        MediaItem.SubtitleConfiguration.Builder(
                                                            fileUrl.toUri()
                                                        )
                                                            .setMimeType(subMime)
                                                            .setLanguage(sub.l)
                                                            .setLabel(sub.label)
                                                            .setSelectionFlags(
                                                                C.SELECTION_FLAG_DEFAULT or C.SELECTION_FLAG_FORCED
                                                            )
                                                            .setRoleFlags(C.ROLE_FLAG_SUBTITLE)
                                                            .build()
                                                    )
                                                } else emptyList()
                                            )
                                            .build()
                                        // setMediaItem with a start position begins the new item
                                        // at currentPos, in milliseconds. prepare then starts
                                        // loading, and playWhenReady is set back afterwards so a
                                        // paused player stays paused and a playing one keeps
                                        // playing.
                                        exoPlayer.setMediaItem(mediaItem, currentPos)
                                        exoPlayer.prepare()
                                        exoPlayer.playWhenReady = playWhenReady
                                    }
                                }
                            )
                        }
                    }
                }
            }
            // Open flag for the season menu, remembered in the same way as the audio menu's;
            // unlike the audio chip, the season chip is always composed.
            val seasonMenuOpen = remember { mutableStateOf(false) }
            Box {
                Surface(
                    modifier = Modifier.clickable { seasonMenuOpen.value = true },
                    shape = RoundedCornerShape(6.dp),
                    color = Color(0xFF1E222A),
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.12f))
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Builds the label from the stored string, so "2" in currentSeasonState
                        // shows as "Season 2".
                        Text(
                            "Season ${currentSeasonState.value}",
                            color = Color.White,
                            fontSize = 12.sp
                        )
                        Icon(
                            Icons.Default.KeyboardArrowDown,
                            contentDescription = null,
                            tint = Color.Gray,
                            modifier = Modifier.size(16.dp)
                        )
                    }
                }
                // Dismissing this menu likewise changes neither the season nor the episode.
                DropdownMenu(
                    expanded = seasonMenuOpen.value,
                    onDismissRequest = { seasonMenuOpen.value = false },
                    modifier = Modifier.background(Color(0xFF1E222A))
                ) {
                    // Each season's n is compared as text with currentSeasonState, so the state
                    // must hold the bare number, such as "3", for the highlight and the episode
                    // lookup below to match. On click the episode resets to "Episode 1", the exact
                    // label format that the tiles compare against.
                    seasonsList.forEach { s ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    "Season ${s.n}",
                                    color = if (currentSeasonState.value == s.n.toString()) Color(
                                        0xFF4CAF50
                                    ) else Color.White,
                                    fontSize = 14.sp
                                )
                            },
                            onClick = {
                                currentSeasonState.value = s.n.toString()
                                currentEpisodeState.value = "Episode 1"
                                seasonMenuOpen.value = false
                            }
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Horizontal Episode List
        val selSObj =
            seasonsList.find { it.n.toString() == currentSeasonState.value } ?: seasonsList[0]
        // seasonsList must hold at least one season, because when none matches currentSeasonState,
        // seasonsList[0] is used. maxEp is raised to at least 1, so a season with maxEp 0 still
        // yields a single tile, [1], while maxEp 12 gives tiles 1 to 12.
        val maxEp = if (selSObj.maxEp > 0) selSObj.maxEp else 1
        val episodes = (1..maxEp).toList()

        // LazyRow composes only the tiles that are on screen, and each tile's remembered lock flag
        // belongs to that tile.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = {
                itemsIndexed(episodes) { epIndex, epNum ->
                    // Episodes after the third require premium
                    val isEpisodeLocked = remember(epNum, isPremiumUser.value) {
                        // Keyed on epNum and isPremiumUser.value, so the flag is recomputed when
                        // the premium state changes. The check receives allow = true for episodes
                        // 1 to 3, and the tile counts as locked when the check returns false.
                        !com.drametor.app.ui.components.usePremiumFeatureCheck(allow = epNum <= 3)
                    }
                    // Selection is plain string equality with "Episode N", the format written both
                    // by the tile click and by the season reset.
                    val isSelectedState = "Episode $epNum" == currentEpisodeState.value

                    // Modifier order matters here: clip and the black background come first,
                    // clickable covers the whole tile, and the selected-state modifier appended
                    // last paints the gradient and pads the content by 2dp.
                    Box(
                        modifier = Modifier
                            .width(110.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color.Black)
                            .clickable {
                                // A tap only writes the label into currentEpisodeState; nothing in
                                // this file starts or changes playback.
                                currentEpisodeState.value = "Episode $epNum"
                            }
                            .then(
                                if (isSelectedState) {
                                    // The gradient fills the tile, but the inner Column paints
                                    // black over everything inside the 2dp padding, so only a 2dp
                                    // gold frame stays visible around the selected tile.
                                    Modifier
                                        .background(
                                            Brush.verticalGradient(
                                                colors = listOf(
                                                    Color(
                                                        0xFF8B6914
                                                    ), Color(0xFFD4AF37)
                                                )
                                            )
                                        )
                                        .padding(2.dp)
                                } else Modifier
                            )
                    ) {
                        // This black background is what hides the gradient everywhere except the
                        // selection frame.
                        Column(
                            modifier = Modifier.background(Color.Black)
                        ) {
                            // Episode Thumbnail
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(80.dp)
                                    .background(Color(0xFF1A1A1A)),
                                contentAlignment = Alignment.Center
                            ) {
                                // Locked tiles show the episode number large and in gold where
                                // free tiles show the play icon.
                                if (isEpisodeLocked) {
                                    // Lock number in the center representing the episode number
                                    Text(
                                        text = "$epNum",
                                        color = Color(0xFFD4AF37),
                                        fontSize = 24.sp,
                                        fontWeight = FontWeight.ExtraBold
                                    )
                                } else {
                                    // Play indicator for free episodes
                                    Icon(
                                        Icons.Default.PlayArrow,
                                        contentDescription = "Play",
                                        tint = Color.White,
                                        modifier = Modifier.size(24.dp)
                                    )
                                }
                            }

                            // Episode Info Box at the bottom
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(24.dp)
                                    .background(Color.Black)
                                    .padding(horizontal = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                // A small bordered badge with the episode number, drawn on every
                                // tile whether it is locked or not.
                                Text(
                                    "$epNum",
                                    color = Color(0xFF4CAF50),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier
                                        .background(
                                            Color.Black,
                                            RoundedCornerShape(2.dp)
                                        )
                                        .border(
                                            1.dp,
                                            Color.White.copy(alpha = 0.3f),
                                            RoundedCornerShape(2.dp)
                                        )
                                        .padding(horizontal = 4.dp, vertical = 1.dp)
                                )

                                // The right side of the footer shows a lock icon on locked tiles
                                // and the word "Episode" on free ones.
                                if (isEpisodeLocked) {
                                    Icon(
                                        Icons.Default.Lock,
                                        contentDescription = "Locked",
                                        tint = Color.LightGray,
                                        modifier = Modifier.size(14.dp)
                                    )
                                } else {
                                    Text(
                                        "Episode",
                                        color = Color.White,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Medium,
                                        maxLines = 1
                                    )
                                }
                            }
                        }
                    }
                }
            })
    }
}

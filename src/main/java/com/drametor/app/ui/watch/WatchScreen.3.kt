package com.drametor.app.ui.watch

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.drametor.app.data.model.MovieDetailResponse
import com.drametor.app.data.model.Quality
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.outfitFontFamily
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Download hand-off. Adult titles and series episodes past S1 E2 need VIP.
 * Opens the Telegram bot with a `dl_<id>` (or `dl_<id>--s<season>e<episode>`) start link,
 * first in the Telegram app, then with any app that handles the link, and
 * falls back to the system download manager if even that fails.
 */
private fun handoffDownload(
    title: String,
    dp: String,
    isVip: MutableState<Boolean>,
    onVipRequired: () -> Unit,
    sid: String,
    context: Context,
    detail: MutableState<MovieDetailResponse?>,
    toastState: MutableState<String>,
    season: MutableState<String>,
    episode: MutableState<String>,
    isSeries: MutableState<Boolean>,
    qualities: MutableState<List<Quality>>,
    selectedRes: MutableState<Int>,
    streamUrl: MutableState<String?>
) {
    val movieTitle = detail.value?.title ?: title
    // This check runs before the series check and covers movies too. The dp substrings are matched
    // case-sensitively.
    if ((looksAdult(movieTitle, detail.value?.genres) ||
            dp.contains("hentai") || dp.contains("adult") || dp.contains("midnight")) && !isVip.value
    ) {
        toast(toastState, "Midnight 18+ & Hentai require VIP Membership")
        onVipRequired()
        return
    }
    // An empty or non-numeric season or episode counts as 1, so it falls within the free range
    // below, while the payload still uses the raw text.
    val seasonNo = season.value.toIntOrNull() ?: 1
    val episodeNo = episode.value.toIntOrNull() ?: 1
    // Only the first two episodes of season 1 are free.
    val isFreeEpisode = seasonNo <= 1 && episodeNo <= 2
    if (isSeries.value && !isFreeEpisode && !isVip.value) {
        toast(toastState, "S${season.value} E${episode.value} requires VIP")
        onVipRequired()
        return
    }
    // Movie paths and a blank dp use sid as the key, so only other paths reach the payload.
    val key = if (dp.isBlank() || dp.startsWith("movies/")) sid else dp
    // Telegram start parameters accept only letters, digits, "_" and "-" and at most 64
    // characters, so other characters become "_" and the key is cut to 48, leaving room for "dl_"
    // and a short episode suffix. For example, "series/my show" becomes "series_my_show".
    val safeKey = Regex("[^a-zA-Z0-9_-]").replace(key, "_").take(48)
    val payload = if (isSeries.value) "dl_$safeKey--s${season.value}e${episode.value}" else "dl_$safeKey"
    val botUrl = "https://t.me/filmboxbot?start=$payload"
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(botUrl))
        // Limiting the intent to the Telegram package makes startActivity throw when that app is
        // missing, which sends control to the generic handler below.
        intent.setPackage("org.telegram.messenger")
        context.startActivity(intent)
    } catch (e: Exception) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(botUrl)))
        } catch (e1: Exception) {
            // The selected resolution is tried first, then the first listed quality, then the
            // stream URL. A direct link beats a proxied one. If none exists, nothing is enqueued
            // and no toast is shown.
            val quality = qualities.value.firstOrNull { it.res == selectedRes.value } ?: qualities.value.firstOrNull()
            val url = quality?.direct ?: quality?.proxied ?: streamUrl.value
            if (url != null) {
                val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // A title of "Up (2009)" at 720 gives "Up__2009__720p.mp4".
                val fileName = Regex("[^a-zA-Z0-9.-]").replace(title, "_") + "_" + selectedRes.value + "p.mp4"
                manager.enqueue(
                    DownloadManager.Request(Uri.parse(url))
                        .setTitle(title)
                        .setDescription("FilmBox ${selectedRes.value} p")
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                )
                toast(toastState, "Downloading $fileName")
            }
        }
    }
}

private fun shareMovieEnc(s: String): String =
    URLEncoder.encode(s, StandardCharsets.UTF_8.toString())

private fun shareMovie(
    title: String,
    dp: String,
    sid: String,
    context: Context,
    fallbackTitle: String,
    isSeries: MutableState<Boolean>,
    season: MutableState<String>,
    episode: MutableState<String>
) {
    val movieTitle = title.ifBlank { fallbackTitle.ifBlank { "Movie" } }
    // With a blank dp and an all-digit sid, the link carries "movies/<sid>". The se and ep
    // parameters are added only for a series with a season set.
    val deepLink = "https://filmbox.example/watch?" +
        "sid=" + shareMovieEnc(sid) +
        "&dp=" + shareMovieEnc(dp.ifBlank { if (sid.isNotBlank() && sid.all { c -> c.isDigit() }) "movies/$sid" else "" }) +
        "&title=" + shareMovieEnc(movieTitle) +
        (if (isSeries.value && season.value.isNotBlank()) "&se=" + shareMovieEnc(season.value) + "&ep=" + shareMovieEnc(episode.value) else "")
    // This payload uses "dl_<sid>_<season>_<episode>", which differs from the "--s..e.." form in
    // handoffDownload. A non-numeric sid links to the bare bot.
    val botLink = if (sid.isNotBlank() && sid.all { it.isDigit() }) 
            if (isSeries.value) "https://t.me/filmboxbot?start=dl_${sid}_${season.value}_${episode.value}" else "https://t.me/filmboxbot?start=dl_$sid"
        else "https://t.me/filmboxbot"
    val shareText = "🎬 Watch \"$movieTitle${if (isSeries.value && season.value.isNotBlank()) " (S${season.value}:E${episode.value})" else ""}\" on FilmBox!\n\n▶ Open in App: $deepLink\n✈ Telegram Bot: $botLink\n\nDownload FilmBox: https://filmbox.example"
    val shareIntent = Intent().apply {
        action = Intent.ACTION_SEND
        putExtra(Intent.EXTRA_SUBJECT, "$movieTitle on FilmBox")
        putExtra(Intent.EXTRA_TEXT, shareText)
        type = "text/plain"
    }
    // The raw string keeps the quotes around the title without escaping.
    context.startActivity(Intent.createChooser(shareIntent, """Share "$movieTitle""""))
}

@Composable
private fun VlcPill(text: String, active: Boolean, onClick: () -> Unit) {
    val baseBg = if (active) brandAccent else Color.Black.copy(alpha = 0.55f)
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = baseBg
    ) {
        Text(
            text = text,
            color = if (active) Color.Black else Color.White,
            fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = outfitFontFamily,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
        )
    }
}

@Composable
private fun PlayerMenuDialog(
    title: String,
    options: List<Pair<String, String>>,
    selected: String,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFF141A23)
        ) {
            Column(modifier = Modifier.padding(20.dp).width(320.dp)) {
                Text(title, color = Color.White, fontSize = 16.sp, fontFamily = outfitFontFamily)
                Spacer(Modifier.height(12.dp))
                // The first element of each pair is passed to onPick and compared with selected.
                // The second element is only shown.
                options.forEachIndexed { idx, (value, label) ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable { onPick(value); onDismiss() }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            if (value == selected) "● " else "○ ",
                            color = brandAccent, fontFamily = outfitFontFamily
                        )
                        Text(label, color = Color.White, fontFamily = outfitFontFamily)
                    }
                    // Dividers go only between rows, not after the last one.
                    if (idx != options.lastIndex) HorizontalDivider(color = Color(0xFF444444))
                }
            }
        }
    }
}

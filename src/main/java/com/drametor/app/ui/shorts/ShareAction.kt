/*
 * Builds a share message for the current item and episode, then opens the system share chooser
 * with it. Identifiers and the title are URL-encoded for the link, while the message body keeps
 * the raw title.
 */
package com.drametor.app.ui.shorts

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableIntState
import com.drametor.app.data.model.MovieItem
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal class ShareAction(
    private val item: MovieItem,
    private val context: Context,
    private val currentEp: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // URLEncoder uses form encoding, so a title "A & B" becomes "A+%26+B". This keeps spaces
        // and ampersands from breaking the query string.
        val encodedTitle = URLEncoder.encode(item.title, StandardCharsets.UTF_8.toString())
        val encodedSid = URLEncoder.encode(item.sid, StandardCharsets.UTF_8.toString())
        val encodedDp = URLEncoder.encode(item.dp, StandardCharsets.UTF_8.toString())
        // Falls back to the generic shorts link when the item has no identifiers
        val openUrl = if (item.sid.isBlank() && item.dp.isBlank()) {
            "https://movieapp.example/shorts"
        } else {
            "https://movieapp.example/watch?sid=$encodedSid&dp=$encodedDp&title=$encodedTitle&ep=${currentEp.intValue}"
        }
        // The raw title goes into the readable text and the encoded one into the link. The episode
        // number is read at click time, so sharing on episode 5 gives "(Ep 5)" and "ep=5".
        val shareText = StringBuilder("🎬 Watch \"").append(item.title).append("\" (Ep ").append(currentEp.intValue).append(") on DrameTor!\n\n").append("▶ Open in App: ").append(openUrl).append("\n\n").append("Download DrameTor: https://movieapp.example").toString()
        val sendIntent = Intent().apply {
            this.action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_SUBJECT, item.title + " on DrameTor")
            putExtra(Intent.EXTRA_TEXT, shareText)
            type = "text/plain"
        }
        // The chooser makes the system list every app that handles ACTION_SEND with text/plain,
        // instead of opening a default app.
        context.startActivity(Intent.createChooser(sendIntent, "Share \"${item.title}\""))
    }
}

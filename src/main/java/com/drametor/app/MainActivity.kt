package com.drametor.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import com.drametor.app.data.util.PermissionHelper
import com.drametor.app.player.NowPlayingController
import com.drametor.app.player.PipController

class MainActivity : ComponentActivity() {

    companion object {
        const val EXTRA_OPEN_DOWNLOADS = "open_downloads"
    }

    private var activityResumed = false

    private var permissionDialogShowing = false

    private var _blockedPermissionMessage by mutableStateOf<String?>(null)
    val blockedPermissionMessage: String?
        get() = _blockedPermissionMessage

    /**
     * Compose state, so the UI recomposes when a deep link arrives, including through onNewIntent.
     */
    private var _deepLinkTarget by mutableStateOf<String?>(null)
    val deepLinkTarget: String?
        get() = _deepLinkTarget

    fun openPermissionSettings() {
        try {
            PermissionHelper.openAppSettings(this)
        } catch (_: Exception) {}
    }

    fun dismissPermissionDialog() {
        permissionDialogShowing = false
        _blockedPermissionMessage = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        WindowCompat.setDecorFitsSystemWindows(window, false)
        checkAndRequestAppPermissions()

        NowPlayingController.ensurePermission(this)

        // Parsed before setContent so the target is already set at first composition. A recreated
        // activity (after rotation) restores its own screen, so the link it followed is not
        // followed again.
        if (savedInstanceState == null) handleDeepLink(intent)

        setContent {
            DrameTorTheme {
                Surface(modifier = Modifier, color = MaterialTheme.colorScheme.background) {
                    DrameTorRoot()
                }
            }
        }
    }

    private fun checkAndRequestAppPermissions() {
        val missing = PermissionHelper.missing(
            this,
            PermissionHelper.requiredPermissions(),
        )
        if (missing.isEmpty()) return

        // Permissions blocked with "Don't ask again" can only be turned back on from Settings,
        // so those get the blocked dialog instead of a system prompt.
        val permanentlyDenied = missing.filter { p ->
            PermissionHelper.isPermanentlyDenied(this, p)
        }
        val softDenied = missing.filter { it !in permanentlyDenied }

        when {
            // When any permission is permanently denied, the requestable ones are not prompted in
            // this pass, and only the blocked dialog shows.
            permanentlyDenied.isNotEmpty() -> {
                showPermissionBlockedDialog(permanentlyDenied)
            }
            else -> {
                PermissionHelper.markAsked(this, softDenied)
                requestPermissions(softDenied.toTypedArray(), 101)
            }
        }
    }

    private fun showPermissionBlockedDialog(permissions: List<String>) {
        if (isFinishing || isDestroyed) return
        // Stops stacked dialogs. The flag is reset only by dismissPermissionDialog.
        if (permissionDialogShowing) return
        permissionDialogShowing = true
        val label = permissions.joinToString(", ") { p ->
            when (p) {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE -> "Storage access"
                Manifest.permission.READ_MEDIA_VIDEO -> "Video access"
                Manifest.permission.READ_MEDIA_AUDIO -> "Audio access"
                Manifest.permission.POST_NOTIFICATIONS -> "Notifications"
                else -> p.substringAfterLast('.')
            }
        }
        _blockedPermissionMessage =
            "DrameTor needs $label to save videos on this device. Open settings to turn it back on."
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of getIntent see this one, not the launch
        // intent.
        setIntent(intent)
        handleDeepLink(intent)
    }

    private fun handleDeepLink(intent: Intent?) {
        if (intent == null) return

        val destination = parseIntentDestination(intent)
        // A blank or null result leaves any pending target untouched rather than clearing it.
        if (!destination.isNullOrBlank()) {
            _deepLinkTarget = destination
        }
    }

    private fun parseIntentDestination(intent: Intent): String? {
        // The downloads extra wins over any action or data on the same intent.
        if (intent.getBooleanExtra(EXTRA_OPEN_DOWNLOADS, false)) return "downloads"

        // Handle ACTION_VIEW (Direct clicks, deep links)
        if (intent.action == Intent.ACTION_VIEW) {
            val uri = intent.data ?: return null
            return parseUriDestination(uri)
        }
        
        // Handle ACTION_SEND (Share Menu)
        if (intent.action == Intent.ACTION_SEND) {
            val text = intent.getStringExtra(Intent.EXTRA_TEXT)
                ?: intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
                ?: intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT)
                ?: ""
            
            if (text.isNotBlank()) {
                return parseSharedTextDestination(text)
            }
        }
        
        return null
    }

    private fun urlEncode(value: String): String {
        return Uri.encode(value)
    }

    private fun parseUriDestination(uri: Uri): String {
        val host = (uri.host ?: "").lowercase()
        val path = (uri.path ?: "").lowercase().removePrefix("/")
        
        val routeHost = when {
            host == "filmhub.example" || host == "www.filmhub.example" -> path
            uri.scheme?.lowercase() == "drametor" -> host.ifBlank { path }
            else -> if (path.isNotBlank()) path else host
        }

        // Routes match by prefix, so a route such as "playback" also lands here.
        if (routeHost.startsWith("watch") || routeHost.startsWith("play")) {
            val sid = uri.getQueryParameter("sid") ?: ""
            var dp = uri.getQueryParameter("dp") ?: ""
            val title = uri.getQueryParameter("title") ?: uri.getQueryParameter("t") ?: ""
            val se = uri.getQueryParameter("se") ?: ""
            val ep = uri.getQueryParameter("ep") ?: ""
            
            // Fill in dp when only a numeric sid is given
            if (dp.isBlank() && sid.isNotBlank()) {
                // Only an all-digit sid derives dp, e.g. sid=123 gives dp "movies/123". A
                // non-digit sid leaves dp blank.
                if (sid.all(Char::isDigit)) {
                    dp = "movies/$sid"
                }
            }
            
            if (sid.isNotBlank() || dp.isNotBlank()) {
                // All five keys are always present and URL-encoded, even when empty. Uri.encode
                // turns spaces into '%20', e.g. title "Dune Two" becomes "Dune%20Two".
                return "watch?" + listOf(
                    "sid=${urlEncode(sid)}",
                    "dp=${urlEncode(dp)}",
                    "title=${urlEncode(title)}",
                    "se=${urlEncode(se)}",
                    "ep=${urlEncode(ep)}"
                ).joinToString("&")
            } else if (title.isNotBlank()) {
                // With neither sid, dp nor title, no later prefix matches a watch or play route,
                // so it ends at "home".
                return "search?q=${urlEncode(title)}"
            }
        }

        if (routeHost.startsWith("shorts") || routeHost.startsWith("drama")) {
            return "shorts"
        }

        if (routeHost.startsWith("novels") || routeHost.startsWith("manga")) {
            val source = uri.getQueryParameter("source")
            val id = uri.getQueryParameter("id")
            // Both source and id are needed for a detail route. Otherwise the list screen opens.
            if (!source.isNullOrBlank() && !id.isNullOrBlank()) {
                return "novel_detail/${urlEncode(source)}/${urlEncode(id)}"
            }
            return "novels"
        }

        if (routeHost.startsWith("search")) {
            val query = uri.getQueryParameter("q") ?: uri.getQueryParameter("query") ?: ""
            // A missing query still opens search, as "search?q=".
            return "search?q=${urlEncode(query)}"
        }

        if (routeHost.startsWith("downloads") || routeHost.startsWith("offline")) {
            return "downloads"
        }
        
        if (routeHost.startsWith("ai")) {
            return "ai"
        }

        if (routeHost.startsWith("subscription") || routeHost.startsWith("vip") || routeHost.startsWith("premium")) {
            return "subscription"
        }

        return "home"
    }

    private fun parseSharedTextDestination(rawText: String): String {
        // Try to find a deep link or site URL in the text
        val urlRegex = Regex("""(https?://(?:www\.)?filmhub\.example/[^\s]+|drametor://[^\s]+)""", RegexOption.IGNORE_CASE)
        val match = urlRegex.find(rawText)
        // Only the first link in the text is used. If parsing throws, the Telegram and search
        // fallbacks still run.
        if (match != null) {
            try {
                val uri = Uri.parse(match.value)
                return parseUriDestination(uri)
            } catch (e: Exception) {
                // ignore and continue
            }
        }

        // Try to find a Telegram bot deep link
        val telegramRegex = Regex("""https?://t\.me/filmhubbot\?start=dl_(\d+)(?:_(\d+)_(\d+))?""", RegexOption.IGNORE_CASE)
        val telegramMatch = telegramRegex.find(rawText)
        if (telegramMatch != null) {
            // Groups 2 and 3 are optional. An unmatched group yields "" in groupValues. For
            // example, start=dl_42_1_3 gives sid 42, se 1, ep 3 and dp "movies/42", while dl_42
            // leaves se and ep empty.
            val sid = telegramMatch.groupValues[1]
            val se = telegramMatch.groupValues.getOrNull(2) ?: ""
            val ep = telegramMatch.groupValues.getOrNull(3) ?: ""
            return "watch?sid=${urlEncode(sid)}&dp=${urlEncode("movies/$sid")}&title=&se=${urlEncode(se)}&ep=${urlEncode(ep)}"
        }

        // Otherwise, treat as a search query
        // Clean up "Watch X on Netflix", smart quotes, etc.
        val cleanQuery = rawText
            .replace(Regex("""https?://\S+"""), "") // remove URLs
            .replace(Regex("""(?i)^watching\s+"""), "") // Handle "Watching Breaking Bad"
            .replace(Regex("""(?i)^watch\s+"""), "") // Handle "Watch Breaking Bad"
            .replace(Regex("""(?i)\s+on\s+drametor.*$"""), "") // Handle "Watch X on DrameTor"
            .replace(Regex("""(?i)\s+on\s+netflix.*$"""), "") // Handle "Breaking Bad on Netflix"
            .replace(Regex("""[“”"']"""), "") // remove quotes
            .trim()
        
        // Take reasonable substring if text is extremely long like an article
        val safeQuery = if (cleanQuery.length > 80) cleanQuery.take(80) else cleanQuery
        
        // Text that is only links, quotes or stripped phrases ends blank here and falls back to
        // "home". Longer text was cut to its first 80 characters.
        if (safeQuery.isNotBlank()) {
            return "search?q=${urlEncode(safeQuery)}"
        }

        return "home"
    }

    /**
     * One-shot read: the target is cleared, so a second call returns null until a new intent sets
     * it.
     */
    fun consumeDeepLink(): String? {
        val destination = _deepLinkTarget
        _deepLinkTarget = null
        return destination
    }

    override fun onResume() {
        super.onResume()
        activityResumed = true

        // On every resume, re-check that the permissions we believe we have are still actually
        // granted (the user may have revoked them from Settings while we were backgrounded).
        // Re-prompt for the ones that can still be requested, otherwise show the blocked dialog.
        try {
            val revoked = PermissionHelper.revokedSinceGrant(this)
            if (revoked.isNotEmpty()) {
                val permanentlyDenied = revoked.filter { p ->
                    PermissionHelper.isPermanentlyDenied(this, p)
                }
                val softDenied = revoked.filter { it !in permanentlyDenied }
                // Requestable permissions are prompted first. The blocked dialog shows only when
                // every revoked permission is permanently denied.
                if (softDenied.isNotEmpty()) {
                    PermissionHelper.markAsked(this, softDenied)
                    requestPermissions(softDenied.toTypedArray(), 101)
                } else {
                    showPermissionBlockedDialog(permanentlyDenied)
                }
            }
        } catch (_: Exception) {}
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 101 is the code used by both permission requests above. Other results are ignored.
        if (requestCode != 101) return
        try {
            PermissionHelper.markGranted(this, permissions.toList())

            // Uses the live grant state rather than grantResults to decide what is still denied.
            val stillDenied = permissions.filter { p ->
                checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED
            }
            if (stillDenied.isNotEmpty() && PermissionHelper.anyPermanentlyDenied(this, stillDenied)) {
                // User tapped "Don't ask again" — Android won't show the prompt again. Redirect
                // to Settings via the blocked dialog so there's a clickable CTA.
                showPermissionBlockedDialog(stillDenied)
            }
        } catch (_: Exception) {}
    }

    override fun onPause() {
        // Cleared before super.onPause so the delayed PiP check never sees a stale true from a
        // paused activity.
        activityResumed = false
        super.onPause()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Auto-PIP: when the user leaves the app, enter PiP automatically if
        // PipController.autoEnter is set and PiP isn't already active.
        try {
            // Enters PiP only when auto-entry is enabled and PiP is not already active.
            if (PipController.autoEnter && !PipController.inPip) {
                PipController.enter(this)
            }
        } catch (_: Exception) {}
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // inPip is updated before any listener runs, so listeners reading PipController see the
        // new mode.
        PipController.inPip = isInPictureInPictureMode
        // Notify the listener of the PiP mode change.
        try { PipController.onPipModeChanged?.invoke(isInPictureInPictureMode) } catch (_: Exception) {}

        // Detect "PiP closed" vs "restored" (full screen returned):
        // After exit, wait briefly. If activity isn't resumed and PipController.inPip is false,
        // the PiP window was dismissed — notify the onPipClosed listener.
        if (!isInPictureInPictureMode) {
            // Leaving PiP either restores full screen, which resumes the activity, or dismisses
            // the window, which does not. After 600 ms, a still-paused activity with inPip false
            // is taken as a dismissed window, so only then does onPipClosed fire.
            Handler(Looper.getMainLooper()).postDelayed({
                if (!activityResumed && !PipController.inPip) {
                    try { PipController.onPipClosed?.invoke() } catch (_: Exception) {}
                }
            }, 600)
        }
    }
}

/*
 * Builds the profile screen: an account header, sign-in and subscription cards, library tiles with
 * a watchlist grid or watch history, help and community rows, app settings, and a dialog for
 * requesting a movie. ProfileScreen keeps its state in remembered MutableState holders and hands
 * the holders themselves to the section composables, so a child that writes one recomposes the
 * whole screen. Premium status goes from MovieRepository.getPremiumStatus into isVipState and the
 * AppDataStore cache. It is refreshed when the session changes and on every ON_RESUME, which also
 * reloads history and the watchlist from the store. ProfileRow is the shared clickable row used by
 * the help and settings sections.
 */
package com.drametor.app.ui.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.auth.GoogleAuth
import com.drametor.app.data.download.DownloadCenter
import com.drametor.app.data.download.OfflineEntry
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.local.HistoryItem
import com.drametor.app.data.local.SavedMovie
import com.drametor.app.data.model.MovieItem
import com.drametor.app.data.util.PermissionHelper
import com.drametor.app.ui.components.ContinueWatchingCard
import com.drametor.app.ui.components.DeleteIcon
import com.drametor.app.ui.components.DownloadIcon
import com.drametor.app.ui.components.FilmIcon
import com.drametor.app.ui.components.GearIcon
import com.drametor.app.ui.components.ShareIcon
import com.drametor.app.ui.components.SparklesIcon
import com.drametor.app.ui.components.TelegramIcon
import com.drametor.app.ui.components.UserIcon
import com.drametor.app.ui.components.WhatsAppIcon
import com.drametor.app.ui.theme.BrandAccent
import com.drametor.app.ui.theme.BrandDark
import com.drametor.app.ui.theme.OutfitFontFamily
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Compile-time URL constants; openLink below can pass any of them to an ACTION_VIEW intent.
 */
const val TG_COMMUNITY_URL = "https://t.me/example_movies_chat"

const val TG_BOT_URL = "https://t.me/example_movies_bot"

const val TG_CHANNEL_URL = "https://t.me/example_movies"

const val WHATSAPP_CHANNEL_URL = "https://whatsapp.com/channel/EXAMPLE_CHANNEL_ID"

/**
 * State is created here and shared by holder rather than by value, so ProfileAuthItem,
 * SubscriptionItem, LibrarySection and the dialog all read and write the same session, VIP, list
 * and dialog flags.
 */
@Composable
fun ProfileScreen(onMovieClick: (MovieItem) -> Unit, onOpenDownloads: () -> Unit =  {}, onOpenSubscription: () -> Unit =  {}) {
    val context = LocalContext.current
    val store = remember { AppDataStore(context) }
    // This call is not wrapped in remember, so it runs on every recomposition, before
    // DownloadCenter.entries is collected further down.
    DownloadCenter.init(context)
    // The stored session is loaded once for the life of this composition; later sign-in changes
    // arrive by writes to sessionState.
    val sessionState = remember { mutableStateOf(GoogleAuth.load(context)) }
    var session by sessionState
    val authBusyState = remember { mutableStateOf(false) }
    val authMsgState = remember { mutableStateOf<String?>(null) }
    val showRequestDialogState = remember { mutableStateOf(false) }
    val showRequestDialog by showRequestDialogState
    val coroutineScope = rememberCoroutineScope()
    val reqSubmittingState = remember { mutableStateOf(false) }
    val reqSubmitting by reqSubmittingState
    val reqTitleState = remember { mutableStateOf("") }
    val reqTitle by reqTitleState
    val reqNotesState = remember { mutableStateOf("") }
    val reqNotes by reqNotesState
    val repository = remember { MovieRepository() }
    // Both lists are read from the store synchronously as seed values, then reloaded on resume and
    // on every tab switch.
    val watchlistState = remember { mutableStateOf(store.getWatchlist()) }
    var watchlist by watchlistState
    val historyState = remember { mutableStateOf(store.getHistory()) }
    var history by historyState
    // LibrarySection shows the grid only for the exact key "watchlist"; any other value shows
    // history.
    val activeSubTabState = remember { mutableStateOf("watchlist") }
    val activeSubTab by activeSubTabState
    // Seeded from the local VIP cache, so the badge has a value before the network check finishes.
    val isVipStateState = remember { mutableStateOf(store.isVip()) }
    var isVipState by isVipStateState
    val vipExpiryTextState = remember { mutableStateOf<String?>(null) }
    var vipExpiryText by vipExpiryTextState
    val lifecycleOwner = LocalLifecycleOwner.current

    // The lambda reads session through its delegate each time it runs, so the copy captured by the
    // resume observer still sees the current account.
    val refreshVipStatus: () -> Unit = {
        val scope = coroutineScope
        val repo = repository
        val sess = session
        scope.launch {
            try {
                // A signed-out user is queried with uid 0; a non-numeric userId throws
                // NumberFormatException, which the catch below absorbs, leaving the VIP state as
                // it was.
                val uid = if (sess.signedIn) sess.userId.toLong() else 0L
                val result = repo.getPremiumStatus(uid)

                // A failed Result changes nothing, so the cached flag and the expiry text stay as
                // they were.
                if (result.isSuccess) {
                    val status = result.getOrThrow()
                    if (status.premium) {
                        isVipState = true
                        // The cache is stamped 30 days ahead: 30L * 24 * 3600 * 1000 =
                        // 2,592,000,000 ms. That exceeds Int.MAX_VALUE, so the leading 30L keeps
                        // the product in Long.
                        store.setVip(true, System.currentTimeMillis() + 30L * 24 * 3600 * 1000)
                        if (!status.premiumUntil.isNullOrBlank()) {
                            // Only the first ten characters are kept. If premiumUntil is an
                            // ISO-8601 timestamp, that is its date part. A blank value leaves any
                            // earlier text in place.
                            vipExpiryText = "Active until " + status.premiumUntil.take(10)
                        }
                    } else {
                        // A non-premium answer clears all three pieces of VIP state together, so
                        // the badge, the cache and the expiry line agree.
                        isVipState = false
                        store.setVip(false, 0)
                        vipExpiryText = null
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    // Tell the repository which Google account is signed in.
    LaunchedEffect(session) {
        // Runs on first composition and again on every new session value, before the premium check
        // keyed on the same value.
        MovieRepository.session = session
    }

    // Check premium status on load and on account changes
    LaunchedEffect(session) {
        // The first run does the initial premium check, so the screen queries the server as soon
        // as it appears.
        refreshVipStatus()
    }

    // Refresh VIP state, history and watchlist whenever the screen resumes
    DisposableEffect(lifecycleOwner) {
        // On resume, the cached VIP flag and both lists are applied at once, and the network
        // refresh then corrects the flag.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                isVipState = store.isVip()
                history = store.getHistory()
                watchlist = store.getWatchlist()
                refreshVipStatus()
            }
        }
        // The observer is added here, and the function on the next line builds the
        // DisposableEffectResult that this effect block has to return.
        lifecycleOwner.lifecycle.addObserver(observer)
        ProfileScreenObserverDisposable(lifecycleOwner, observer)
    }

    // Switching tabs reloads both lists, so edits made elsewhere appear without waiting for a
    // resume.
    LaunchedEffect(activeSubTab) {
        history = store.getHistory()
        watchlist = store.getWatchlist()
    }

    // Offline-download count (DONE entries only).
    val downloadEntries by DownloadCenter.entries.collectAsStateWithLifecycle()
    // Only finished downloads count. For example, five entries with three in DONE give a count of
    // 3, and the count is recomputed only when the entries list changes.
    val downloadCount = remember(downloadEntries) {
        downloadEntries.count { it.state == OfflineEntry.State.DONE }
    }

    Column(modifier = Modifier.fillMaxSize().background(BrandDark).statusBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

        // Profile header (shown only when signed in)
        if (session.signedIn) {
            // The header is composed only for a signed-in session. Signed-out users see the list
            // alone.
            Row(modifier = Modifier.fillMaxWidth().background(Color(0xF2071522)).padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // A blank picture URL falls back to a gradient circle with a user icon, keeping
                // the same 46dp footprint.
                if (session.picture.isNotBlank()) {
                    AsyncImage(model = ImageRequest.Builder(context).data(session.picture).crossfade(true).build(), contentDescription = "Profile photo", contentScale = ContentScale.Crop, modifier = Modifier.size(46.dp).clip(CircleShape))
                } else {
                    Box(modifier = Modifier.size(46.dp).clip(CircleShape).background(Brush.linearGradient(listOf(Color(0xFFF59E0B), Color(0xFFD97706)))), contentAlignment = Alignment.Center) { UserIcon(Color.Black, Modifier.size(24.dp)) }
                }

                Spacer(modifier = Modifier.width(12.dp))

                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A blank account name is shown as the fixed fallback label.
                        Text(text = session.name.ifBlank { "Alta Member" }, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = OutfitFontFamily)

                        // The badge colour and border follow isVipState, so a refresh flips them
                        // from accent to green without any other call.
                        Surface(shape = RoundedCornerShape(4.dp), color = (if (isVipState) Color(0xFF10B981) else BrandAccent).copy(alpha = 0.2f), border = BorderStroke(1.dp, if (isVipState) Color(0xFF10B981).copy(alpha = 0.6f) else BrandAccent.copy(alpha = 0.5f))) {
                            Text(text = if (isVipState) "VIP" else "FREE", modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp), color = if (isVipState) Color(0xFF10B981) else BrandAccent, fontSize = 9.sp, fontWeight = FontWeight.Black, fontFamily = OutfitFontFamily)
                        }
                    }

                    Spacer(modifier = Modifier.height(2.dp))

                    // A blank email is replaced by a status line that depends on the VIP flag.
                    Text(text = session.email.ifBlank { if (isVipState) "Active VIP Device" else "Free Account" }, color = Color(0xFF94A3B8), fontSize = 11.sp, fontFamily = OutfitFontFamily)
                }
            }
        }

        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 90.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            item {
                // Each helper returns a function that is applied to this LazyItemScope. The auth
                // item gets the VIP holders as well, so it can update them itself.
                ProfileAuthItem(sessionState, authBusyState, coroutineScope, authMsgState, context, repository, store, isVipStateState, vipExpiryTextState)(this)
            }
            item {
                SubscriptionItem(onOpenSubscription, isVipStateState, vipExpiryTextState)(this)
            }
            item {
                // downloadCount is passed as a plain Int, recomputed from the collected entries,
                // while the list holders let the tiles read the current sizes.
                ProfileTabsItem(onOpenDownloads, activeSubTabState, watchlistState, historyState, downloadCount)(this)
            }
            item {
                // The tab is passed as a value, so this item recomposes when the tiles change
                // activeSubTabState.
                LibrarySection(onMovieClick, activeSubTab, watchlistState, historyState, store, context)
            }
            item {
                // The help rows only set the dialog flag; the dialog itself is composed at the end
                // of ProfileScreen.
                HelpSection(context, showRequestDialogState)
            }
            item {
                FooterSection(context, coroutineScope, repository, store)
            }
        }
    }

    if (showRequestDialog) {
        // Sending needs a non-blank title and no request in flight; notes may be empty.
        val canSend = !reqTitle.isBlank() && !reqSubmitting
        // While a request is being submitted, tapping outside and Cancel are both ignored, so the
        // dialog stays open until SendRequestClickHandler ends.
        AlertDialog(
            onDismissRequest = { if (!reqSubmitting) ProfileScreenCloseRequestDialog(showRequestDialogState)() },
            title = { Text(text = "Request a movie", fontFamily = OutfitFontFamily, fontWeight = FontWeight.Bold, fontSize = 16.sp) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                    Text(text = "Tell us what you want to watch. Your request goes directly to the admin panel and admins are notified instantly.", color = Color(0xFF94A3B8), fontSize = 12.sp, fontFamily = OutfitFontFamily)
                    OutlinedTextField(value = reqTitle, onValueChange = ProfileScreenReqTitleSetter(reqTitleState), label = { Text(text = "Movie or series title", color = Color(0xFF6B7280), fontFamily = OutfitFontFamily, fontSize = 12.sp) }, modifier = Modifier.fillMaxWidth(), singleLine = true, colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = BrandAccent, unfocusedBorderColor = Color.White.copy(alpha = 0.2f)))
                    OutlinedTextField(value = reqNotes, onValueChange = ProfileScreenReqNotesSetter(reqNotesState), label = { Text(text = "Notes (optional) — IMDb ID, Year, Season, etc.", color = Color(0xFF6B7280), fontFamily = OutfitFontFamily, fontSize = 12.sp) }, modifier = Modifier.fillMaxWidth(), singleLine = true, colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = BrandAccent, unfocusedBorderColor = Color.White.copy(alpha = 0.2f)))
                }
            },
            confirmButton = {
                Button(
                    onClick = SendRequestClickHandler(coroutineScope, reqSubmittingState, repository, reqTitleState, reqNotesState, context, showRequestDialogState),
                    enabled = canSend,
                    colors = ButtonDefaults.buttonColors(containerColor = BrandAccent, contentColor = Color.Black)
                ) { SendRequestButtonLabel(reqSubmittingState) }
            },
            dismissButton = { if (!reqSubmitting) TextButton(onClick = ProfileScreenCloseRequestDialog(showRequestDialogState)) { Text(text = "Cancel") } },
            containerColor = Color(0xFF141A23),
            titleContentColor = Color.White,
            textContentColor = Color(0xFFCBD5E1)
        )
    }
}

/**
 * Any exception from startActivity, such as having no app for the URI, is turned into a short
 * toast instead of a crash.
 */
fun openLink(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
        Toast.makeText(context, "Could not open link", Toast.LENGTH_SHORT).show()
    }
}

/** Watchlist grid or watch history, as chosen by the tiles above. */
@Composable
private fun LibrarySection(onMovieClick: (MovieItem) -> Unit, activeSubTab: String, watchlist: MutableState<List<SavedMovie>>, history: MutableState<List<HistoryItem>>, store: AppDataStore, context: Context) {
    // The watchlist branch shows either an empty message or a fixed-height grid.
    if (activeSubTab == "watchlist") {
        // The grid row count is rounded up: seven titles give (7 + 2) / 3 = 3 rows, or 555dp. Grid
        // scrolling is off, so the outer LazyColumn does all the scrolling.
        if (watchlist.value.isEmpty()) {
            Text(text = "Your watchlist is empty", color = Color(0xFF94A3B8), fontSize = 12.sp, fontFamily = OutfitFontFamily)
        } else {
            // A lazy grid inside a LazyColumn item needs a bounded height: one 185dp row per three titles.
            LazyVerticalGrid(columns = GridCells.Fixed(3), modifier = Modifier.fillMaxWidth().height((((watchlist.value.size + 2) / 3) * 185).dp), verticalArrangement = Arrangement.spacedBy(8.dp), userScrollEnabled = false, content = WatchlistGridContent(watchlist, onMovieClick))
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(text = "Watch History", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = OutfitFontFamily)
                // "Clear history" appears only when there is something to clear, and
                // ClearHistoryAction receives the holder so it can empty the list shown here.
                if (history.value.isNotEmpty()) {
                    Text(text = "Clear history", modifier = Modifier.clickable(onClick = ClearHistoryAction(store, context, history)), color = Color(0xFFEF4444), fontSize = 12.sp, fontFamily = OutfitFontFamily)
                }
            }
            if (history.value.isEmpty()) {
                Text(text = "No watch history yet", color = Color(0xFF94A3B8), fontSize = 12.sp, fontFamily = OutfitFontFamily)
            } else {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The cards are built by index from history.value, so each card and its click
                    // action refer to the same HistoryItem.
                    items(history.value.size) { i -> ContinueWatchingCard(history.value[i], OpenHistoryItemAction(history.value[i], onMovieClick)) }
                }
            }
        }
    }
}

/** Community links, sharing and the movie request. */
@Composable
private fun HelpSection(context: Context, showRequestDialog: MutableState<Boolean>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Setting the shared flag makes ProfileScreen compose the request dialog on its next pass.
        ProfileRow("Request a movie", { showRequestDialog.value = true }) { FilmIcon(BrandAccent, Modifier.size(20.dp)) }
        ProfileRow("Telegram community", OpenTelegramChatAction(context)) { TelegramIcon(Color(0xFF29B6F6), Modifier.size(20.dp)) }
        ProfileRow("Telegram channel", OpenTelegramChannelAction(context)) { TelegramIcon(Color(0xFF29B6F6), Modifier.size(20.dp)) }
        ProfileRow("Telegram bot", OpenTelegramBotAction(context)) { TelegramIcon(Color(0xFF29B6F6), Modifier.size(20.dp)) }
        ProfileRow("WhatsApp channel", OpenWhatsAppChannelAction(context)) { WhatsAppIcon(Color(0xFF25D366), Modifier.size(20.dp)) }
        ProfileRow("Share the app", ShareAppAction(context)) { ShareIcon(Color.White, Modifier.size(20.dp)) }
    }
}

/** App settings: notifications, permissions, cache and updates, then the version. */
@Composable
private fun FooterSection(context: Context, coroutineScope: CoroutineScope, repository: MovieRepository, store: AppDataStore) {
    // A missing versionName or a lookup failure gives an empty string, so the footer then reads
    // just "DrameTor v".
    val appVerName = remember { try { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "" } catch (_: Exception) { "" } }
    val dailyNotifs = remember { mutableStateOf(store.isDailyNotificationEnabled()) }
    // The missing-permission list is kept in state so the grant handler can replace it and the
    // row's trailing text updates.
    val permMissing = remember { mutableStateOf(PermissionHelper.missing(context)) }
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), PermissionGrantResultHandler(permMissing, context))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The Switch has no change handler and only shows dailyNotifs, so toggling happens only
        // through the row click.
        ProfileRow("Daily notifications", ToggleDailyNotificationsAction(store, dailyNotifs), { Switch(checked = dailyNotifs.value, onCheckedChange = null) }) { SparklesIcon(BrandAccent, Modifier.size(20.dp)) }
        // The context is cast to Activity and is null when it is not one. The trailing text shows
        // the size of the missing list: two entries read "2 missing", and an empty list reads "All
        // granted".
        ProfileRow("Permissions", PermissionRequestAction(context, context as? Activity, permLauncher), { Text(text = if (permMissing.value.isEmpty()) "All granted" else "${permMissing.value.size} missing", color = Color(0xFF94A3B8), fontSize = 11.sp, fontFamily = OutfitFontFamily) }) { GearIcon(Color.White, Modifier.size(20.dp)) }
        ProfileRow("Clear cache", ClearCacheAction(context)) { DeleteIcon(Color.White, Modifier.size(20.dp)) }
        // The version string from above is passed in, so the update check and the footer use the
        // same value.
        ProfileRow("Check for updates", UpdateCheckAction(context, repository, appVerName, coroutineScope)) { DownloadIcon(Color.White, Modifier.size(20.dp)) }
        Text(text = "DrameTor v$appVerName", modifier = Modifier.fillMaxWidth().padding(top = 6.dp), color = Color(0xFF6B7280), fontSize = 11.sp, fontFamily = OutfitFontFamily)
    }
}

@Composable
private fun ProfileRow(label: String, onClick: () -> Unit, trailing: @Composable () -> Unit = {}, icon: @Composable () -> Unit) {
    // The whole surface is clickable, so a tap on the icon, the label or the trailing slot runs
    // the same onClick.
    Surface(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(12.dp), color = Color(0xFF111722), border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f))) {
        Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            icon()
            Spacer(modifier = Modifier.width(12.dp))
            // The label takes the remaining width, pushing the trailing content to the end edge.
            Text(text = label, modifier = Modifier.weight(1f), color = Color.White, fontSize = 14.sp, fontFamily = OutfitFontFamily)
            trailing()
        }
    }
}

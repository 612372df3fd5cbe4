/*
 * Renders the sign-in or sign-out control for a profile list item and runs the Google sign-in
 * flow. All state lives in MutableState holders passed in by the caller, so the writes made here
 * to session, authBusy, authMsg, isVipState and vipExpiryText recompose this item and anything
 * else reading them. A tap on the sign-in surface launches a coroutine in the supplied scope that
 * calls GoogleAuth, stores the session, then fetches user statuses from the repository to refresh
 * the stored VIP expiry and the expiry label. The signed-in branch shows a sign-out row that
 * clears the session without a coroutine. Any status message appears below either branch.
 */
package com.drametor.app.ui.profile

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.auth.GoogleAuth
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.ui.theme.brandTextSecondary
import com.drametor.app.ui.theme.outfitFontFamily
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; every constructor argument is shared with the caller, and reading
 * session, authBusy and authMsg during composition makes changes to those holders recompose this
 * item.
 */
internal class ProfileAuthItem(
    private val session: MutableState<GoogleAuth.Session>,
    private val authBusy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val authMsg: MutableState<String?>,
    private val context: Context,
    private val repository: MovieRepository,
    private val appDataStore: AppDataStore,
    private val isVipState: MutableState<Boolean>,
    private val vipExpiryText: MutableState<String?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
        ) {
                    // Reading session.value here subscribes this composable to it, so storing a
                    // new session in the click handler switches between the two branches.
                    val current = session.value
                    if (!current.signedIn) {
                        // Clicks are disabled while authBusy is true, so once the busy flag has
                        // recomposed, further taps during a pending sign-in launch no new
                        // coroutine.
                        Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(
                                        enabled = !authBusy.value,
                                        onClick = {
                                        scope.launch {
                                            // The old message is cleared and the busy flag raised
                                            // before the suspend call, so the label reads Signing
                                            // in… and the surface ignores taps for the whole
                                            // attempt.
                                            authMsg.value = null
                                            authBusy.value = true
                                            try {
                                                // Each of the four Result cases sets either a
                                                // session or a message; only Ok replaces the
                                                // session.
                                                when (val res = GoogleAuth.signInWithCredentialManager(context)) {
                                                    is GoogleAuth.Result.Ok -> {
                                                        // The session is stored before the status fetch, so
                                                        // the user stays signed in even if the fetch below
                                                        // throws.
                                                        session.value = res.session
                                                        authMsg.value = "Signed in"
                                                        // Sync statuses
                                                        try {
                                                            // The provider name and the ID token of the new
                                                            // session go to the repository; any exception thrown
                                                            // inside this inner try is caught and ignored, so
                                                            // the steps after the throwing one are skipped while
                                                            // the sign-in itself still stands.
                                                            val statuses = repository.getUserStatuses("google_oauth", res.session.idToken)
                                                            // The expiry in epoch milliseconds is persisted
                                                            // first, and the VIP flag is then read back from the
                                                            // store rather than worked out here.
                                                            appDataStore.setVipExpiry(statuses.vipUntilMs)
                                                            isVipState.value = appDataStore.isVipActive()
                                                            // The label needs both the stored flag and an expiry
                                                            // still in the future: with the flag true and
                                                            // vipUntilMs one day ahead of now, text is built;
                                                            // with the flag false, or vipUntilMs already past,
                                                            // the label is set to null.
                                                            vipExpiryText.value = if (isVipState.value && statuses.vipUntilMs > System.currentTimeMillis()) {
                                                                // The default Calendar uses the device time zone,
                                                                // and the dd MMM pattern gives a two-digit day and a
                                                                // short month name with no year.
                                                                val calendar = java.util.Calendar.getInstance()
                                                                calendar.timeInMillis = statuses.vipUntilMs
                                                                "VIP expires ${android.text.format.DateFormat.format("dd MMM", calendar.time)}"
                                                            } else null
                                                        } catch (_: Exception) {}
                                                    }
                                                    is GoogleAuth.Result.NoCredentialYet -> {
                                                        // NoCredentialYet and Error each carry their own
                                                        // message, which is shown as is below the control.
                                                        authMsg.value = res.message
                                                    }
                                                    is GoogleAuth.Result.Cancelled -> {
                                                        authMsg.value = "Sign-in cancelled"
                                                    }
                                                    is GoogleAuth.Result.Error -> {
                                                        authMsg.value = res.message
                                                    }
                                                }
                                            } finally {
                                                // Runs on every outcome, including an exception from
                                                // the sign-in call or cancellation of the coroutine,
                                                // so the surface becomes clickable again.
                                                authBusy.value = false
                                            }
                                        }
                                    }
                                ),
                                shape = RoundedCornerShape(12.dp),
                                color = Color(0xFF111722),
                                tonalElevation = 0.dp,
                                shadowElevation = 0.dp,
                                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f))
                        ) {
                                Row(
                                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Box(
                                            modifier = Modifier
                                                .size(18.dp)
                                                .clip(RoundedCornerShape(2.dp))
                                                .background(Color.White),
                                            contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                                text = "G",
                                                color = Color(0xFF1F1F1F),
                                                fontSize = 12.sp,
                                                fontWeight = FontWeight.Bold
                                        )
                                    }
                                    Spacer(Modifier.width(12.dp))
                                    // The label follows authBusy, so it reads Signing in… from the
                                    // moment the coroutine raises the flag until the finally block
                                    // lowers it.
                                    Text(
                                            text = if (authBusy.value) "Signing in…" else "Sign in with Google",
                                            color = Color.White,
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.SemiBold
                                    )
                                }
                            }
                    } else {
                        // Signing out runs directly in the click handler, without the scope or the
                        // busy flag: GoogleAuth.signOut is called, a default Session() replaces
                        // the current one and the message is cleared, while isVipState and
                        // vipExpiryText are left unchanged.
                        Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(
                                        onClick = {
                                            GoogleAuth.signOut(context)
                                            session.value = GoogleAuth.Session()
                                            authMsg.value = null
                                        }
                                )
                                    .padding(horizontal = 2.dp, vertical = 4.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(text = "Sign out", color = Color(0xFFEF4444), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfitFontFamily)
                            Text(
                                    text = "Google account",
                                    color = brandTextSecondary,
                                    fontSize = 11.sp,
                                    fontFamily = outfitFontFamily
                            )
                        }
                    }

                    // Shown under whichever branch is active; a null message hides both the spacer
                    // and the text, which is why the message is cleared at the start of each
                    // attempt and on sign-out.
                    authMsg.value?.let {
                        Spacer(Modifier.height(6.dp))
                        Text(text = it, color = brandTextSecondary, fontSize = 11.sp, fontFamily = outfitFontFamily)
                    }
                }
    }
}

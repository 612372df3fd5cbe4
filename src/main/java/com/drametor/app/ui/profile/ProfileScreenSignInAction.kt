/*
 * Sign-in handler that shows a message and stops if Google auth is not configured. Otherwise it
 * marks the UI busy and signs in on the given coroutine scope. On success it stores the session,
 * greets the user and calls refreshVip. On failure it shows the returned message.
 */
package com.drametor.app.ui.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.auth.GoogleAuth
import com.drametor.app.data.local.AppDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Runs the Google sign-in and refreshes the VIP status on success. */
internal class ProfileScreenSignInAction(
    private val scope: CoroutineScope,
    private val authMsg: MutableState<String?>,
    private val authBusy: MutableState<Boolean>,
    private val context: Context,
    private val session: MutableState<GoogleAuth.Session?>,
    private val repository: MovieRepository,
    private val appDataStore: AppDataStore,
    private val isVipState: MutableState<Boolean>,
    private val vipExpiryText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (!GoogleAuth.isConfigured()) {
            // The early return happens before authBusy is set, so busy stays unchanged.
            authMsg.value = "Google Sign-In isn't configured yet"; return
        }
        authBusy.value = true
        scope.launch {
            when (val r = GoogleAuth.signIn(context)) {
                is GoogleAuth.Result.Success -> {
                    session.value = r.session
                    // Uses the email when the display name is blank or empty.
                    authMsg.value = "Signed in as " + r.session.name.ifBlank { r.session.email }
                    refreshVip(scope, repository, session, appDataStore, isVipState, vipExpiryText)
                }
                is GoogleAuth.Result.Failure -> authMsg.value = r.message
            }
            // Reached after either branch, so busy is cleared on both success and failure.
            authBusy.value = false
        }
    }
}

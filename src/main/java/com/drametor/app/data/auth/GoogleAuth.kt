package com.drametor.app.data.auth

import android.content.Context
import com.drametor.stubs.GoogleSignInStandIn

/**
 * The signed-in account of this install, kept in preferences so every screen and the heartbeat
 * read the same session. The account itself comes from Google sign-in (here its stand-in).
 */
object GoogleAuth {
    private const val PREFS = "drametor_auth"

    /** Signed out when [signedIn] is false; userId 0 means no account. */
    data class Session(
        val signedIn: Boolean = false,
        val email: String = "",
        val name: String = "",
        val picture: String = "",
        val idToken: String = "",
        val userId: Long = 0L,
        val exp: String = "",
        val sig: String = "",
    )

    sealed interface Result {
        data class Ok(val session: Session) : Result
        data class NoCredentialYet(val message: String) : Result
        object Cancelled : Result
        data class Error(val message: String) : Result
    }

    fun load(context: Context): Session {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!p.getBoolean("signed_in", false)) return Session()
        return Session(
            signedIn = true,
            email = p.getString("email", "") ?: "",
            name = p.getString("name", "") ?: "",
            picture = p.getString("picture", "") ?: "",
            idToken = p.getString("id_token", "") ?: "",
            userId = p.getLong("user_id", 0L),
            exp = p.getString("exp", "") ?: "",
            sig = p.getString("sig", "") ?: "",
        )
    }

    private fun save(context: Context, s: Session) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("signed_in", s.signedIn).putString("email", s.email).putString("name", s.name)
            .putString("picture", s.picture).putString("id_token", s.idToken).putLong("user_id", s.userId)
            .putString("exp", s.exp).putString("sig", s.sig).apply()
    }

    fun signOut(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /** Asks the sign-in service for an account on this device and stores the session it gives. */
    suspend fun signInWithCredentialManager(context: Context): Result = try {
        val account = GoogleSignInStandIn.requestAccount(context, GoogleSignInStandIn.SERVER_CLIENT_ID)
        if (account == null) {
            Result.NoCredentialYet("No Google account on this device yet. Add one in Settings, then try again.")
        } else {
            val s = Session(true, account.email, account.name, account.picture, account.idToken, account.userId)
            save(context, s)
            Result.Ok(s)
        }
    } catch (e: Exception) {
        Result.Error(e.message ?: "Sign-in failed")
    }
}

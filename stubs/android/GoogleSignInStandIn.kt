// Stand-in for Google sign-in (the Credential Manager / Google ID service on a phone), which
// cannot run in this host. It answers as a device with no Google account: no credential.
package com.drametor.stubs

import android.content.Context

object GoogleSignInStandIn {
    /** The OAuth web client id the app asks with. */
    const val SERVER_CLIENT_ID = "drametor-web-client"

    data class Account(val email: String, val name: String, val picture: String, val idToken: String, val userId: Long)

    /** The account the user picks, or null when the device has none. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun requestAccount(context: Context, serverClientId: String): Account? = null
}

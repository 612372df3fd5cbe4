/*
 * Packages everything verifyPayment needs into a no-argument callback, so it can be passed where a
 * () -> Unit click handler is expected. The MutableState holders are kept by reference, so each
 * call reads and writes the current shared screen state.
 */
package com.drametor.app.ui.subscription

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.auth.GoogleAuth
import kotlinx.coroutines.CoroutineScope

internal class VerifyPaymentAction(
    private val scope: CoroutineScope,
    private val activeTxRef: MutableState<String?>,
    private val verifyingPayment: MutableState<Boolean>,
    private val repository: MovieRepository,
    private val session: GoogleAuth.Session,
    private val context: Context,
    private val onBack: () -> Unit,
    private val ussdInstruction: MutableState<String?>,
    private val showUsdtSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Arguments are passed by position, so their order must match verifyPayment's parameter
        // list.
        verifyPayment(
            scope, activeTxRef, verifyingPayment, repository, session, context,
            onBack, ussdInstruction, showUsdtSheet,
        )
    }
}

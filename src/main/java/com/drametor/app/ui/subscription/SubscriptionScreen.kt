/*
 * Renders a Compose premium purchase screen and drives its checkout and payment verification. On
 * entry it fetches the country list once, and it refetches plans and payment methods whenever the
 * selected country changes, keeping the chosen plan and method only if the new response still
 * offers them. Each piece of UI state lives in a remembered MutableState that is passed by
 * reference to startCheckout, verifyPayment and the helper actions, so those functions write
 * straight into the screen's state. An accepted checkout stores its transaction reference and then
 * opens one of three flows: a USSD prompt dialog, a USDT address-and-memo dialog, or an external
 * checkout URL. verifyPayment later sends that reference to the server and, when the payment is
 * active, records VIP locally and leaves the screen.
 */
package com.drametor.app.ui.subscription

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.auth.GoogleAuth
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.model.CheckoutRequest
import com.drametor.app.data.model.PremiumCountry
import com.drametor.app.data.model.PremiumPlansResponse
import com.drametor.app.ui.theme.BrandAccent
import com.drametor.app.ui.theme.outfitFontFamily
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch

/**
 * Premium screen: a country picker, the plans and the payment methods for the selected
 * country, all loaded from the server. Paying creates a server checkout; VIP is stored
 * locally once the backend reports the payment as verified.
 */
@Composable
fun SubscriptionScreen(
    onBack: () -> Unit,
    onOpenCheckout: (url: String, txRef: String) -> Unit = IgnoreStringPair
) {
    // The context is used for toasts, for AppDataStore and for loading the saved session.
    val context = LocalContext.current
    // Remembered so that recompositions reuse one repository instance instead of constructing a
    // new one each time.
    val repository = remember { MovieRepository() }
    // The session is loaded once while this screen stays in composition. Its signedIn and userId
    // values feed both the checkout request and verification.
    val session = remember { GoogleAuth.load(context) }
    val scope = rememberCoroutineScope()

    // Each value is held both as a MutableState object, which helpers write into, and as a
    // delegated var that this function reads. Both refer to the same state, so a write from either
    // side triggers recomposition.
    val countryState = remember { mutableStateOf<String?>(null) }      // null = auto
    var country by countryState
    val countriesState = remember { mutableStateOf<List<PremiumCountry>>(emptyList()) }
    var countries by countriesState
    val dataState = remember { mutableStateOf<PremiumPlansResponse?>(null) }
    var data by dataState
    var loading by remember { mutableStateOf(true) }
    // "1mo" is only the starting choice. The plans effect replaces it with the first server plan
    // when the loaded plans do not include it.
    val planIdState = remember { mutableStateOf("1mo") }
    var planId by planIdState
    // Empty until plans load. The plans effect then fills it with the first method the server
    // offers.
    val methodState = remember { mutableStateOf("") }
    var method by methodState
    // Checkout busy flag. startCheckout sets it before the request and clears it on every outcome,
    // so repeated taps cannot start a second checkout.
    val payingState = remember { mutableStateOf(false) }
    val phoneInputState = remember { mutableStateOf("") }
    var phoneInput by phoneInputState
    // Holds the txRef of the last accepted checkout. verifyPayment does nothing while this is
    // null.
    val pendingTxRefState = remember { mutableStateOf<String?>(null) }
    // A non-null value is what makes the USSD prompt dialog appear.
    val ussdInstructionState = remember { mutableStateOf<String?>(null) }
    var ussdInstruction by ussdInstructionState
    // While true, the confirm button in both dialogs is disabled and verifyPayment returns early.
    val verifyingState = remember { mutableStateOf(false) }

    // USDT (TON) payment sheet state, filled from the checkout response.
    val usdtAddressState = remember { mutableStateOf("") }
    var usdtAddress by usdtAddressState
    // The Double is placed into the dialog text as is. For example, 5.0 prints as "Pay 5.0 USDT"
    // and 4.99 prints as "Pay 4.99 USDT".
    val usdtAmountState = remember { mutableStateOf(0.0) }
    var usdtAmount by usdtAmountState
    val usdtMemoState = remember { mutableStateOf("") }
    var usdtMemo by usdtMemoState
    val showUsdtSheetState = remember { mutableStateOf(false) }
    var showUsdtSheet by showUsdtSheetState

    // Keyed on Unit, so this runs once per entry into the screen. An empty list or a failed call
    // leaves countries empty, and failures are not reported.
    LaunchedEffect(Unit) {
        repository.getPremiumCountries().onSuccess { res ->
            if (res.countries.isNotEmpty()) countries = res.countries
        }
    }

    // Keyed on country, so every chip change cancels any load still running and starts a new one.
    // loading is set to true, but the spinner only shows while data is null, so the previous
    // country's plans stay visible until the new response arrives.
    LaunchedEffect(country) {
        loading = true
        // Results and toasts are handled on the main thread.
        val plans = repository.getPremiumPlans(country)
        // The already-obtained result is routed through a Main-dispatcher withContext before the
        // handlers run, so the state writes and the Toast below run on the main thread.
        withContext(Dispatchers.Main) { plans }.onSuccess { res ->
            data = res
            // The current method is kept if the new country still offers it; otherwise the first
            // one is picked. For example, with method "mpesa" and a new response offering telebirr
            // then card, method becomes "telebirr". An empty method list leaves method unchanged.
            if (res.methods.isNotEmpty() && (method.isBlank() || res.methods.none { it.id == method })) {
                method = res.methods.first().id
            }
            // The plan follows the same rule: "1mo" survives only if it is among the new plans,
            // otherwise the first plan's id is taken.
            if (res.plans.isNotEmpty() && res.plans.none { it.id == planId }) {
                planId = res.plans.first().id
            }
            loading = false
        }.onFailure {
            loading = false
            // On failure, any earlier data is kept, so the previous country's plans stay on
            // screen. With no earlier data, loading is false and data is null, so neither the
            // spinner nor the list is drawn.
            Toast.makeText(context, "Could not load pricing. Check connection.", Toast.LENGTH_SHORT).show()
        }
    }

    // The dialog is composed whenever ussdInstruction is non-null. startCheckout sets it for
    // USSD-push checkouts, and verifyPayment clears it after a successful verification.
    if (ussdInstruction != null) {
        AlertDialog(
            onDismissRequest = ClearUssdInstructionAction(ussdInstructionState),
            title = SubscriptionSingletons.paymentPromptTitle,
            text = { 
                Column {
                    Text(
                        text = ussdInstruction ?: "",
                        color = Color(0xFFCBD5E1),
                        fontSize = 13.sp,
                        fontFamily = outfitFontFamily
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "Once you enter your PIN on your phone, tap 'Check Status' below to unlock VIP.",
                        color = BrandAccent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = outfitFontFamily
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = VerifyPaymentAction(scope, pendingTxRefState, verifyingState, repository, session, context, onBack, ussdInstructionState, showUsdtSheetState),
                    colors = ButtonDefaults.buttonColors(containerColor = BrandAccent),
                    enabled = !verifyingState.value
                ) {
                    with(CheckStatusLabel(verifyingState)) { invoke() }
                }
            },
            dismissButton = {
                TextButton(onClick = ClearUssdInstructionAction(ussdInstructionState), content = SubscriptionSingletons.cancelText)
            },
            shape = RoundedCornerShape(16.dp),
            containerColor = Color(0xFF131A26)
        )
    }

    // Shown while the flag is true. startCheckout raises it for USDT checkouts after filling the
    // address, amount and memo, and verifyPayment lowers it once the payment is active.
    if (showUsdtSheet) {
        // CompositionLocals can only be read during composition, so the clipboard is captured here
        // and handed to the copy actions.
        val clipboard = LocalClipboardManager.current
        AlertDialog(
            onDismissRequest = HideUsdtSheetAction(showUsdtSheetState),
            title = { Text("Pay $usdtAmount USDT", color = Color.White, fontWeight = FontWeight.Bold, fontFamily = outfitFontFamily) },
            text = {
                Column {
                    Text(
                        "Send exactly $usdtAmount USDT on the TON network, then tap I've Sent. Your account is identified by the memo.",
                        color = Color(0xFFCBD5E1), fontSize = 13.sp, fontFamily = outfitFontFamily
                    )
                    Spacer(Modifier.height(10.dp))
                    // Tapping anywhere on the row runs the copy action for the address.
                    UsdtCopyRow("Address", usdtAddress, CopyUsdtAddressAction(clipboard, context, usdtAddressState))
                    Spacer(Modifier.height(8.dp))
                    UsdtCopyRow("Memo (your account id)", usdtMemo, CopyUsdtMemoAction(clipboard, context, usdtMemoState))
                }
            },
            confirmButton = {
                Button(
                    onClick = VerifyPaymentRetryAction(scope, pendingTxRefState, verifyingState, repository, session, context, onBack, ussdInstructionState, showUsdtSheetState),
                    colors = ButtonDefaults.buttonColors(containerColor = BrandAccent),
                    enabled = !verifyingState.value
                ) {
                    with(VerifyButtonLabel(verifyingState)) { invoke() }
                }
            },
            dismissButton = {
                TextButton(onClick = HideUsdtSheetAction(showUsdtSheetState), content = SubscriptionSingletons.cancelTextSecond)
            },
            shape = RoundedCornerShape(16.dp),
            containerColor = Color(0xFF131A26)
        )
    }

    // Root layout with a dark background. statusBarsPadding keeps the header below the system
    // status bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF070B11))
            .statusBarsPadding()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, content = SubscriptionSingletons.backIcon)
            Text(
                text = "Alta Premium",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = outfitFontFamily
            )
        }

        Box(modifier = Modifier.fillMaxSize()) {
        // The spinner appears only on the first load. Later reloads keep the old content, because
        // data is no longer null.
        if (loading && data == null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = BrandAccent)
            }
        } else if (data != null) {
            // data is a delegated property, so Kotlin cannot smart-cast it. d is a non-null
            // snapshot used by every item lambda below.
            val d = data!!
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                contentPadding = PaddingValues(bottom = 36.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1A26)),
                        border = BorderStroke(1.dp, Color(0xFF2A2A3A))
                    ) {
                        Column(modifier = Modifier.padding(14.dp)) {
                            Text(
                                text = "Choose Country",
                                color = BrandAccent,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.2.sp,
                                modifier = Modifier.padding(bottom = 8.dp)
                            )
                            // Auto-detect chip + countries the player can choose from.
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The Auto chip is highlighted while country is null. Tapping it
                                // sets country to null, which restarts the plans effect. Its label
                                // shows d.country, the country the server resolved.
                                item {
                                    Box(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(999.dp))
                                            .background(if (country == null) BrandAccent else Color(0xFF2A2A3A))
                                            .clickable { country = null }
                                            .padding(horizontal = 14.dp, vertical = 8.dp)
                                    ) {
                                        Text(
                                            text = "Auto: ${d.country}",
                                            color = Color.White,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                                // The remaining chips come from CountryChipsContent, whose result
                                // is invoked with this LazyRow's scope as its receiver.
                                CountryChipsContent(countriesState, d, countryState)(this)
                            }
                        }
                    }
                }
                item { PlanSurfaceItem(d) }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            text = "Choose a Plan",
                            color = Color(0xFF94A3B8),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.1.sp
                        )
                        SubscriptionPlansItem(d, planIdState)
                    }
                }
                item { PaymentMethodsItem(d, methodState).invoke(this) }
                // The phone field is added only when the server supplies a prefix and the method
                // is mobile money. For example, "MPESA_KE" lowercases to "mpesa_ke", which starts
                // with "mpesa", so the field is shown.
                if (d.phonePrefix.isNotBlank() && needsPhone(method)) {
                    item { 
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                text = "Mobile Number",
                                color = Color(0xFF94A3B8),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.1.sp
                            )
                            // The field holds only the local part of the number. The prefix is
                            // drawn in the prefix slot and is not part of phoneInput.
                            OutlinedTextField(
                                value = phoneInput,
                                onValueChange = PhoneNumberHandler(phoneInputState),
                                placeholder = { HintText(d.phoneHint).invoke() },
                                prefix = { BrandPrefixLabel(d.phonePrefix).invoke() },
                                modifier = Modifier.fillMaxWidth(),
                                colors = OutlinedTextFieldDefaults.colors(
                                    unfocusedContainerColor = Color(0xFF1A1A26),
                                    focusedContainerColor = Color(0xFF1A1A26),
                                    unfocusedBorderColor = Color(0xFF2A2A3A),
                                    focusedBorderColor = BrandAccent,
                                    unfocusedTextColor = Color.White,
                                    focusedTextColor = Color.White
                                ),
                                shape = RoundedCornerShape(12.dp),
                                singleLine = true
                            )
                        }
                    }
                }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("• VIP turns on the moment payment is verified via our secure gateway.", color = Color(0xFF4ADE80), fontSize = 11.sp)
                        Text("• All prices auto-detected based on your ${d.country} access router coordinates.", color = Color(0xFF4ADE80), fontSize = 11.sp)
                        Text("• Secured with verified server protocols from the official Alta cabinet.", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
                item {
                    PlanButtonItem(d, planIdState, payingState, context, session, scope, dataState, methodState, phoneInputState, repository, onOpenCheckout, pendingTxRefState, ussdInstructionState, usdtAddressState, usdtAmountState, usdtMemoState, showUsdtSheetState)
                }
            }
        }
        }
    }
}

// Mobile-money method ids start with one of these; those methods need the buyer's phone number.
private val directPhonePrefixes = setOf("telebirr", "cbebirr", "mpesa", "ebirr", "mtn", "airtel", "orange", "vodacom", "wave", "airtelmoney", "mtnmobilemoney")

/**
 * The id is lowercased before prefix matching, so "Airtel_UG" matches "airtel". Ids such as
 * "airtelmoney" already start with "airtel" and would match on that entry alone. A blank method
 * matches nothing and returns false.
 */
private fun needsPhone(method: String) = directPhonePrefixes.any { method.lowercase().startsWith(it) }

/**
 * Validates the selection, marks checkout busy, and sends a CheckoutRequest from a coroutine. It
 * then routes the response into the USSD dialog, the USDT dialog, the external checkout callback
 * or a toast, depending on the response flags. Every path that starts the request clears the busy
 * flag when it finishes.
 */
internal fun startCheckout(
    context: Context,
    session: GoogleAuth.Session,
    scope: CoroutineScope,
    plansData: MutableState<PremiumPlansResponse?>,
    checkoutBusy: MutableState<Boolean>,
    selectedMethod: MutableState<String>,
    phoneNumber: MutableState<String>,
    repository: MovieRepository,
    selectedPlanId: MutableState<String>,
    onOpenCheckout: (String, String) -> Unit,
    activeTxRef: MutableState<String?>,
    ussdInstruction: MutableState<String?>,
    usdtAddress: MutableState<String>,
    usdtAmount: MutableState<Double>,
    usdtMemo: MutableState<String>,
    showUsdtSheet: MutableState<Boolean>,
) {
    // Nothing happens until plans have loaded, because the request needs d.country.
    val d = plansData.value ?: return
    var paying by checkoutBusy
    // Re-entry guard: a tap while a request is still in flight returns here.
    if (paying) return
    val method = selectedMethod.value
    val phoneInput = phoneNumber.value

    // A phone number is required only for mobile-money methods. A whitespace-only entry counts as
    // empty, because it is trimmed before the check.
    if (needsPhone(method) && phoneInput.trim().isBlank()) {
        Toast.makeText(context, "Please enter your mobile phone number", Toast.LENGTH_SHORT).show()
        return
    }

    // A signed-out session or a non-positive id is sent as 0. For example, signedIn true with
    // userId -1 gives uid 0.
    val uid = if (session.signedIn && session.userId > 0L) session.userId else 0L
    // The flag is set before launching, so a second call made before the coroutine starts already
    // sees busy.
    paying = true
    // The coroutine runs on Main, so the state writes and toasts inside it happen on the main
    // thread.
    scope.launch(Dispatchers.Main) {
        // The try covers exceptions thrown rather than returned as a failed Result, such as one
        // from building the request or reading the device id, and it resets the busy flag for them
        // too.
        try {
            val res = repository.checkoutPremium(
                CheckoutRequest(
                    plan_id = selectedPlanId.value,
                    method = method,
                    country = d.country,
                    user_id = uid,
                    phone = phoneInput.trim(),
                    device_id = AppDataStore(context).getDeviceId()
                )
            )
            
            // paying is cleared first in each branch, so the pay button re-enables whatever the
            // outcome.
            res.onSuccess { checkout ->
                paying = false
                // A declined checkout shows the server's instruction, or a fallback when that is
                // blank, and stores no txRef.
                if (!checkout.ok) {
                    Toast.makeText(context, checkout.instruction.ifBlank { "Checkout failed. Try another method." }, Toast.LENGTH_LONG).show()
                    return@onSuccess
                }
                // Stored before branching, so a later verification checks this checkout. It
                // replaces any earlier pending reference.
                activeTxRef.value = checkout.txRef
                
                // The branches are checked in order: ussdPush first, then usdtPay, then the URL. A
                // response with both ussdPush and a checkoutUrl only opens the USSD dialog.
                if (checkout.ussdPush) {
                    ussdInstruction.value = checkout.instruction.ifBlank {
                        "Payment prompt sent to your phone! Please enter your Mobile Money PIN to approve payment."
                    }
                    return@onSuccess
                }
                
                if (checkout.usdtPay) {
                    usdtAddress.value = checkout.payAddress
                    usdtAmount.value = checkout.payAmount
                    // The memo falls back to the raw session.userId rather than the normalized uid
                    // above. For example, a userId of 0 gives the memo "0".
                    usdtMemo.value = checkout.payMemo.ifBlank { session.userId.toString() }
                    showUsdtSheet.value = true
                    return@onSuccess
                }
                
                // In the URL flow, the URL and txRef are handed to the caller. This function opens
                // no dialog, so it starts no verification for this flow.
                if (checkout.checkoutUrl.isNotBlank()) {
                    onOpenCheckout(checkout.checkoutUrl, checkout.txRef)
                } else if (checkout.instruction.isNotBlank()) {
                    Toast.makeText(context, checkout.instruction, Toast.LENGTH_LONG).show()
                }
            }.onFailure { e ->
                paying = false
                // The toast includes the exception message, which reads "null" when the exception
                // carries none.
                Toast.makeText(context, "Checkout failed: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            paying = false
            Toast.makeText(context, "Payment error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Asks the server whether the pending txRef's payment is active. If it is, the function stores VIP
 * locally for 30 days, closes both dialogs and calls onBack. Otherwise it leaves all state in
 * place so the user can retry.
 */
internal fun verifyPayment(
    scope: CoroutineScope,
    activeTxRef: MutableState<String?>,
    verifyingPayment: MutableState<Boolean>,
    repository: MovieRepository,
    session: GoogleAuth.Session,
    context: Context,
    onBack: () -> Unit,
    ussdInstruction: MutableState<String?>,
    showUsdtSheet: MutableState<Boolean>,
) {
    // There is nothing to verify until an accepted checkout has stored a txRef.
    val txRef = activeTxRef.value ?: return
    var verifying by verifyingPayment
    // Guard against overlapping verifications, such as double taps on the confirm button.
    if (verifying) return
    verifying = true
    scope.launch(Dispatchers.Main) {
        // Sends session.userId directly, not the 0-normalized uid used at checkout.
        repository.verifyPremiumPayment(txRef, session.userId).onSuccess { v ->
            verifying = false
            if (v.active) {
                // The expiry is now plus 30 days: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. The
                // leading 30L keeps the arithmetic in Long, because that product exceeds Int's
                // maximum. The chosen plan is not consulted here.
                AppDataStore(context).setVip(true, System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000)
                Toast.makeText(context, "VIP Membership activated! Enjoy full access.", Toast.LENGTH_LONG).show()
                // Both dialog states are cleared, so whichever dialog was open is hidden before
                // leaving the screen.
                ussdInstruction.value = null
                showUsdtSheet.value = false
                onBack()
            } else {
                // When the payment is not yet active, the txRef and any open dialog are left
                // untouched, so tapping verify again rechecks the same transaction.
                Toast.makeText(context, "Payment pending. Please approve the prompt on your phone and try again.", Toast.LENGTH_SHORT).show()
            }
        }.onFailure {
            verifying = false
            Toast.makeText(context, "Could not verify: ${it.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Shows an uppercased label above a single-line value. The whole row is clickable and runs onCopy.
 */
@Composable
private fun UsdtCopyRow(label: String, value: String, onCopy: () -> Unit) {
    Column {
        Text(label.uppercase(), color = Color(0xFF64748B), fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = outfitFontFamily)
        Spacer(Modifier.height(4.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFF0B1119))
                .clickable(onClick = onCopy)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the value only the width left after the COPY label, so a long
            // address is cut with an ellipsis instead of pushing COPY off the row.
            Text(
                text = value,
                color = Color.White,
                fontSize = 12.sp,
                fontFamily = outfitFontFamily,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            Text("COPY", color = BrandAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = outfitFontFamily)
        }
    }
}

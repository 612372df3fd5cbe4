/*
 * Draws the subscribe button and its caption for a plans list, showing the chosen plan's price and
 * the selected payment method. The caller owns the selection, the busy flag and the method as
 * MutableState holders, and this code only reads them. On a tap it hands every holder, plus the
 * repository, session and coroutine scope, to startCheckout. Because the holders are shared, any
 * value later written into them, such as the busy flag or the method, shows up here on the next
 * recomposition.
 */
package com.drametor.app.ui.subscription

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.auth.GoogleAuth
import com.drametor.app.data.model.PremiumPlansResponse
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.outfitFontFamily
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own: every input that changes over time arrives as a MutableState, so the
 * caller's screen and the checkout flow see the same values.
 */
@Composable
internal fun LazyItemScope.PlanButtonItem(
    data: PremiumPlansResponse,
    selectedPlanId: MutableState<String>,
    checkoutBusy: MutableState<Boolean>,
    context: Context,
    session: GoogleAuth.Session,
    scope: CoroutineScope,
    plansData: MutableState<PremiumPlansResponse?>,
    selectedMethod: MutableState<String>,
    phoneNumber: MutableState<String>,
    repository: MovieRepository,
    onOpenCheckout: (String, String) -> Unit,
    activeTxRef: MutableState<String?>,
    ussdInstruction: MutableState<String?>,
    usdtAddress: MutableState<String>,
    usdtAmount: MutableState<Double>,
    usdtMemo: MutableState<String>,
    showUsdtSheet: MutableState<Boolean>,
) {
    // Falls back to the first plan when no plan matches the selection.
    val selected = data.plans.firstOrNull { it.id == selectedPlanId.value }
        ?: data.plans.firstOrNull()
    // With no plans at all, selected is null and the label reads "Subscribe Now — " with nothing
    // after the dash; if the selection is "x" and it matches none of plans [a, b], the price shown
    // is a's.
    val priceText = selected?.priceDisplay ?: ""
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Button(
            onClick = {
                startCheckout(
                    context, session, scope,
                    plansData, checkoutBusy, selectedMethod, phoneNumber, repository,
                    selectedPlanId,
                    onOpenCheckout,
                    activeTxRef, ussdInstruction,
                    usdtAddress, usdtAmount, usdtMemo, showUsdtSheet,
                )
            },
            enabled = !checkoutBusy.value,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = brandAccent,
                disabledContainerColor = brandAccent.copy(alpha = 0.5f),
            ),
        ) {
            // While checkoutBusy is true the button is disabled and its label is replaced by a
            // small spinner, so it cannot be tapped again until the flag goes back to false.
            if (checkoutBusy.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Color.Black,
                    strokeWidth = 2.5.dp,
                )
            } else {
                Text(
                    text = "Subscribe Now — $priceText",
                    color = Color.Black,
                    fontWeight = FontWeight.Bold,
                    fontSize = 15.sp,
                    fontFamily = outfitFontFamily,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // The method name is capitalized before the blank check, so "mpesa" shows as "Mpesa", and
        // an empty or all-space value falls back to "Mobile Money".
        Text(
            "Instant activation via ${selectedMethod.value.replaceFirstChar { it.uppercase() }.ifBlank { "Mobile Money" }} · Cancel anytime",
            color = Color(0xFF64748B),
            fontSize = 11.sp,
            fontFamily = outfitFontFamily,
            textAlign = TextAlign.Center,
        )
    }
}

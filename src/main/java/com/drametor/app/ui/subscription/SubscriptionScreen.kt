package com.drametor.app.ui.subscription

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import kotlinx.coroutines.launch

/**
 * Premium screen: a country picker, the plans and the payment methods for the selected
 * country, all loaded from the server. Paying creates a server checkout; VIP is stored
 * locally once the backend reports the payment as verified.
 */
@Composable
fun SubscriptionScreen(
    onBack: () -> Unit,
    onOpenCheckout: (url: String, txRef: String) -> Unit = { _, _ -> }
) {
    val context = LocalContext.current
    val repository = remember { MovieRepository() }
    val session = remember { GoogleAuth.load(context) }
    val scope = rememberCoroutineScope()

    var country by remember { mutableStateOf<String?>(null) }      // null = auto
    var countries by remember { mutableStateOf<List<PremiumCountry>>(emptyList()) }
    var data by remember { mutableStateOf<PremiumPlansResponse?>(null) }
    var loading by remember { mutableStateOf(true) }
    var planId by remember { mutableStateOf("1mo") }
    var method by remember { mutableStateOf("") }
    var paying by remember { mutableStateOf(false) }
    var phoneInput by remember { mutableStateOf("") }
    var pendingTxRef by remember { mutableStateOf<String?>(null) }
    var ussdInstruction by remember { mutableStateOf<String?>(null) }
    var verifying by remember { mutableStateOf(false) }

    // USDT (TON) payment sheet state, filled from the checkout response.
    var usdtAddress by remember { mutableStateOf("") }
    var usdtAmount by remember { mutableStateOf(0.0) }
    var usdtMemo by remember { mutableStateOf("") }
    var showUsdtSheet by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        repository.getPremiumCountries().onSuccess { res ->
            if (res.countries.isNotEmpty()) countries = res.countries
        }
    }

    LaunchedEffect(country) {
        loading = true
        repository.getPremiumPlans(country).onSuccess { res ->
            data = res
            if (res.methods.isNotEmpty() && (method.isBlank() || res.methods.none { it.id == method })) {
                method = res.methods.first().id
            }
            loading = false
        }.onFailure {
            loading = false
            Toast.makeText(context, "Could not load pricing. Check connection.", Toast.LENGTH_SHORT).show()
        }
    }

    fun startCheckout() {
        val d = data ?: return
        if (paying) return

        val directPhonePrefixes = setOf("telebirr", "cbebirr", "mpesa", "ebirr", "mtn", "airtel", "orange", "vodacom", "wave", "airtelmoney", "mtnmobilemoney")
        if (method.lowercase() in directPhonePrefixes && phoneInput.trim().isBlank()) {
            Toast.makeText(context, "Please enter your mobile phone number", Toast.LENGTH_SHORT).show()
            return
        }

        val uid = if (session.signedIn && session.userId > 0L) session.userId else 1L
        paying = true
        scope.launch {
            try {
                val res = repository.checkoutPremium(
                    CheckoutRequest(
                        plan = planId,
                        method = method,
                        country = d.country,
                        userId = uid,
                        phone = phoneInput.trim(),
                        deviceId = AppDataStore(context).deviceId
                    )
                )
                
                res.onSuccess { checkout ->
                    paying = false
                    if (!checkout.ok) {
                        Toast.makeText(context, checkout.instruction.ifBlank { "Checkout failed. Try another method." }, Toast.LENGTH_LONG).show()
                        return@onSuccess
                    }
                    pendingTxRef = checkout.txRef
                    
                    if (checkout.ussdPush) {
                        ussdInstruction = checkout.instruction.ifBlank {
                            "Payment prompt sent to your phone! Please enter your Mobile Money PIN to approve payment."
                        }
                        return@onSuccess
                    }
                    
                    if (checkout.usdtPay) {
                        usdtAddress = checkout.payAddress
                        usdtAmount = checkout.payAmount
                        usdtMemo = checkout.payMemo.ifBlank { session.userId.toString() }
                        showUsdtSheet = true
                        return@onSuccess
                    }
                    
                    if (checkout.checkoutUrl.isNotBlank()) {
                        onOpenCheckout(checkout.checkoutUrl, checkout.txRef)
                    } else if (checkout.instruction.isNotBlank()) {
                        Toast.makeText(context, checkout.instruction, Toast.LENGTH_LONG).show()
                    }
                }.onFailure { e ->
                    paying = false
                    Toast.makeText(context, "Checkout failed: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                paying = false
                Toast.makeText(context, "Payment error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun verifyPayment() {
        val txRef = pendingTxRef ?: return
        if (verifying) return
        verifying = true
        scope.launch {
            repository.verifyPremiumPayment(txRef, session.userId).onSuccess { v ->
                verifying = false
                if (v.active) {
                    AppDataStore(context).setVip(true, System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000)
                    Toast.makeText(context, "VIP Membership activated! Enjoy full access.", Toast.LENGTH_LONG).show()
                    ussdInstruction = null
                    showUsdtSheet = false
                    onBack()
                } else {
                    Toast.makeText(context, "Payment pending. Please approve the prompt on your phone and try again.", Toast.LENGTH_SHORT).show()
                }
            }.onFailure {
                verifying = false
                Toast.makeText(context, "Could not verify: ${it.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    if (ussdInstruction != null) {
        AlertDialog(
            onDismissRequest = { ussdInstruction = null },
            title = { Text(text = "Approve Mobile Payment", color = Color.White, fontWeight = FontWeight.Bold, fontFamily = outfitFontFamily) },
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
                    onClick = { verifyPayment() },
                    colors = ButtonDefaults.buttonColors(containerColor = BrandAccent),
                    enabled = !verifying
                ) {
                    if (verifying) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text("Check Status", fontWeight = FontWeight.Bold, fontFamily = outfitFontFamily)
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { 
                    ussdInstruction = null
                }) {
                    Text("Close", color = Color(0xFFCBD5E1), fontFamily = outfitFontFamily)
                }
            },
            shape = RoundedCornerShape(16.dp),
            containerColor = Color(0xFF131A26)
        )
    }

    if (showUsdtSheet) {
        val clipboard = LocalClipboardManager.current
        fun copy(value: String, label: String) {
            clipboard.setText(androidx.compose.ui.text.AnnotatedString(value))
            Toast.makeText(context, "$label copied", Toast.LENGTH_SHORT).show()
        }
        AlertDialog(
            onDismissRequest = { showUsdtSheet = false },
            title = { Text("Pay $usdtAmount USDT", color = Color.White, fontWeight = FontWeight.Bold, fontFamily = outfitFontFamily) },
            text = {
                Column {
                    Text(
                        "Send exactly $usdtAmount USDT on the TON network, then tap I've Sent. Your account is identified by the memo.",
                        color = Color(0xFFCBD5E1), fontSize = 13.sp, fontFamily = outfitFontFamily
                    )
                    Spacer(Modifier.height(10.dp))
                    UsdtCopyRow("Address", usdtAddress) { copy(usdtAddress, "Address") }
                    Spacer(Modifier.height(8.dp))
                    UsdtCopyRow("Memo (your account id)", usdtMemo) { copy(usdtMemo, "Memo") }
                }
            },
            confirmButton = {
                Button(
                    onClick = { verifyPayment() },
                    colors = ButtonDefaults.buttonColors(containerColor = BrandAccent),
                    enabled = !verifying
                ) {
                    if (verifying) CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                    else Text("I've Sent", fontWeight = FontWeight.Bold, fontFamily = outfitFontFamily)
                }
            },
            dismissButton = {
                TextButton(onClick = { showUsdtSheet = false }) {
                    Text("Later", color = Color(0xFFCBD5E1), fontFamily = outfitFontFamily)
                }
            },
            shape = RoundedCornerShape(16.dp),
            containerColor = Color(0xFF131A26)
        )
    }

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
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
            Text(
                text = "Alta Premium",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = outfitFontFamily
            )
        }

        Box(modifier = Modifier.fillMaxSize()) {
        if (loading && data == null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = BrandAccent)
            }
        } else if (data != null) {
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
                                items(countries) { c ->
                                    val active = country?.uppercase() == c.name.uppercase()
                                    Box(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(999.dp))
                                            .background(if (active) BrandAccent else Color(0xFF2A2A3A))
                                            .clickable { country = c.name }
                                            .padding(horizontal = 14.dp, vertical = 8.dp)
                                    ) {
                                        Text(
                                            text = "${c.flag} ${c.name}",
                                            color = Color.White,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            text = "Choose a Plan",
                            color = Color(0xFF94A3B8),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.1.sp
                        )
                        d.plans.forEach { plan ->
                            val selected = plan.id == planId
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { planId = plan.id },
                                shape = RoundedCornerShape(18.dp),
                                colors = CardDefaults.cardColors(
                                    containerColor = if (plan.recommended) Color(0xFF1B2230) else Color(0xFF1A1A26)
                                ),
                                border = BorderStroke(
                                    width = if (selected) 2.dp else 1.dp,
                                    color = if (selected) BrandAccent else if (plan.recommended) Color(0xFF38BDF8) else Color(0xFF2A2A3A)
                                )
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            text = if (plan.recommended) "⭐ ${plan.label.uppercase()} (MOST POPULAR)" else plan.label,
                                            color = if (plan.recommended) Color(0xFF38BDF8) else Color.White,
                                            fontSize = 15.sp,
                                            fontWeight = FontWeight.ExtraBold
                                        )
                                        Text(
                                            text = "Unlimited HD movies & series cabinet",
                                            color = Color(0xFF94A3B8),
                                            fontSize = 11.sp,
                                            modifier = Modifier.padding(top = 2.dp)
                                        )
                                    }
                                    Column(horizontalAlignment = Alignment.End) {
                                        Text(
                                            text = "${d.currency} ${plan.amount}",
                                            color = if (plan.recommended) Color(0xFF38BDF8) else Color.White,
                                            fontSize = 17.sp,
                                            fontWeight = FontWeight.ExtraBold
                                        )
                                        if (plan.unit.isNotBlank()) {
                                            Text(
                                                text = plan.unit,
                                                color = Color(0xFF94A3B8),
                                                fontSize = 10.sp,
                                                modifier = Modifier.padding(top = 2.dp)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            text = "Payment Method",
                            color = Color(0xFF94A3B8),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.1.sp
                        )
                        d.methods.forEach { m ->
                            val selected = m.id == method
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { method = m.id },
                                shape = RoundedCornerShape(18.dp),
                                colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1A26)),
                                border = BorderStroke(
                                    width = if (selected) 2.dp else 1.dp,
                                    color = if (selected) BrandAccent else Color(0xFF2A2A3A)
                                )
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Text(
                                                text = m.icon,
                                                fontSize = 18.sp,
                                                modifier = Modifier.padding(end = 8.dp)
                                            )
                                            Text(
                                                text = m.label,
                                                color = Color.White,
                                                fontSize = 14.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                        Text(
                                            text = if (m.ussdPush) "High-security USSD Popup prompt" else if (m.usdtPay) "Instant on-chain TON transaction" else "Unified GoLink web gateway",
                                            color = if (m.ussdPush) Color(0xFF10B981) else if (m.usdtPay) Color(0xFFF6B400) else Color(0xFF4ADE80),
                                            fontSize = 10.sp,
                                            fontWeight = if (m.ussdPush) FontWeight.Bold else FontWeight.Normal,
                                            modifier = Modifier.padding(top = 2.dp)
                                        )
                                    }
                                    
                                    if (selected) {
                                        Box(
                                            modifier = Modifier
                                                .size(22.dp)
                                                .clip(CircleShape)
                                                .background(BrandAccent),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Icon(
                                                imageVector = Icons.Default.Check,
                                                contentDescription = null,
                                                tint = Color.White,
                                                modifier = Modifier.size(14.dp)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (d.phonePrefix.isNotBlank() && method.lowercase() in setOf("telebirr", "cbebirr", "mpesa", "ebirr", "mtn", "airtel", "orange", "vodacom", "wave", "airtelmoney", "mtnmobilemoney")) {
                    item { 
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                text = "Mobile Number",
                                color = Color(0xFF94A3B8),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.1.sp
                            )
                            OutlinedTextField(
                                value = phoneInput,
                                onValueChange = { phoneInput = it },
                                placeholder = { Text(d.phonePrefix, color = Color(0xFF52525B)) },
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
                    val plan = d.plans.firstOrNull { it.id == planId } ?: d.plans.firstOrNull()
                    val amount = plan?.amount ?: "0"
                    Button(
                        onClick = { startCheckout() },
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        enabled = !paying,
                        shape = RoundedCornerShape(999.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = BrandAccent),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        if (paying) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                                Spacer(Modifier.width(8.dp))
                                Text(text = "Starting payment…", color = Color.White, fontWeight = FontWeight.SemiBold)
                            }
                        } else {
                            Text(
                                text = "Pay ${d.currency} $amount",
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                        }
                    }
                }
            }
        }
        }
    }
}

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

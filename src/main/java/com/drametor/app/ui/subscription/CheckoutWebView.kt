/*
 * Shows a checkout page in a WebView under a back row, and on leaving asks the backend whether the
 * payment for txRef went through. System back first walks the WebView's own history; leave runs
 * only when there is none, or when the top-left button is pressed. The verifying flag drops repeat
 * calls while a check is running, and onBack runs once the check ends, whether the answer is
 * active, pending or an error. With a blank txRef nothing is checked and the screen closes at
 * once.
 */
package com.drametor.app.ui.subscription

import android.annotation.SuppressLint
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.auth.GoogleAuth
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.ui.theme.outfitFontFamily
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The payment gateway's checkout page in an in-app WebView. Leaving it asks the backend about
 * [txRef]; VIP is stored only when that answer says the payment is active.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun CheckoutWebView(url: String, txRef: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Set by the view factory so BackHandler can reach the WebView; stays null until that view has
    // been created.
    var webView by remember { mutableStateOf<WebView?>(null) }
    var verifying by remember { mutableStateOf(false) }

    fun leave() {
        if (txRef.isBlank()) return onBack()
        // A second tap or back press while a check is running is ignored, so only one check runs
        // at a time.
        if (verifying) return
        verifying = true
        // Launched on the main dispatcher, so the toasts, the flag reset and onBack all run on the
        // UI thread.
        scope.launch(Dispatchers.Main) {
            MovieRepository().verifyPremiumPayment(txRef, GoogleAuth.load(context).userId).onSuccess { v ->
                if (v.active) {
                    // Expiry is now plus 30 days: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms,
                    // above Int's maximum of 2,147,483,647, which is why the product starts from
                    // the Long 30L.
                    AppDataStore(context).setVip(true, System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000)
                    Toast.makeText(context, "VIP Membership activated! Enjoy full access.", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(context, "Payment pending. If you paid, check again from the Premium screen.", Toast.LENGTH_SHORT).show()
                }
            }.onFailure {
                Toast.makeText(context, "Could not verify: ${it.message}", Toast.LENGTH_SHORT).show()
            }
            // Reached on success and failure alike, so the screen always closes after one check.
            verifying = false
            onBack()
        }
    }

    BackHandler {
        val w = webView
        if (w != null && w.canGoBack()) w.goBack() else leave()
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
            IconButton(onClick = { leave() }, content = CheckoutWebViewSingletons.backIcon)
            Text(
                text = "Checkout",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = outfitFontFamily
            )
        }
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = {
                WebView(it).apply {
                    // JavaScript and DOM storage are turned on for the checkout page.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = object : WebViewClient() {
                        // Gateways hand some steps to other apps (tel:, upi:, wallet links); only web pages stay here.
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            // Returning false lets the WebView load web pages itself; any other
                            // scheme is handed to the system as a view intent.
                            if (request.url.scheme == "http" || request.url.scheme == "https") return false
                            try {
                                // When no app takes the link the exception is swallowed, and
                                // returning true stops the WebView from trying to load it.
                                view.context.startActivity(Intent(Intent.ACTION_VIEW, request.url))
                            } catch (_: Exception) {}
                            return true
                        }
                    }
                    loadUrl(url)
                    // The factory runs once per view, so this assigns the reference a single time,
                    // after the first page load has started.
                    webView = this
                }
            }
        )
    }
}

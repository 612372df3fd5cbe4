/*
 * Tests the subscription screen, opened through its deep link: countries, plans and pay methods,
 * then the checkout and verify flows. The stub records each checkout and verify call as a
 * request/response pair in its state. The tests compare those records to what the screen shows and
 * to each other, and check toasts and the stored VIP flag for outcomes. Failure cases use the
 * stub's _stub/fail endpoint to make a given path return 500 a set number of times.
 */
package com.drametor.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.testing.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SubscriptionScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = StubServer.use()

    /**
     * Pricing counts as loaded once the country list shows its "International · USD" entry.
     */
    private fun open(): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("drametor://subscription")).setClass(context, MainActivity::class.java))
            .also { waitFor("International · USD") }

    private fun waitFor(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    // Toasts come from coroutines resumed on the main looper; nothing else idles it while waiting.
    private fun waitForToast(text: String) = compose.waitUntil(30_000) {
        // idle() runs every task already due on the main looper on each poll.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast()?.contains(text) == true
    }

    private fun scrollTo(text: String) {
        // The first node that can scroll to a child is taken to be the screen's main column.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring = true))
    }

    private fun tap(text: String) {
        // Scrolls first so the target is composed and on screen before the click.
        scrollTo(text)
        compose.onNodeWithText(text, substring = true).performClick()
    }

    /**
     * Each entry holds the "request" the app sent and the "response" the stub returned.
     */
    private fun checkouts() = StubServer.state().getJSONArray("checkouts")
    private fun verifies() = StubServer.state().getJSONArray("verifies")

    @Test
    fun showsCountriesPlansAndMethodsAndReloadsForTheChosenCountry() {
        open()
        compose.onNodeWithText("International · USD").assertExists()
        compose.onNodeWithText("Uganda · UGX").assertExists()
        // Plan price and the three pay methods must all be reachable in the default country.
        scrollTo("USD 4.99")
        scrollTo("Pay by card")
        scrollTo("Pay with USDT")

        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Choose Country"))
        // Picking a country reloads pricing in that country's currency.
        compose.onNodeWithText("Uganda · UGX").performClick()
        waitFor("UGX 15,000")
        tap("Pay with MTN MoMo")
        // Choosing the mobile-money method adds a phone-number field.
        scrollTo("Mobile Number")
    }

    @Test
    fun mobileMoneyAsksForTheNumberThenPromptsAndChecksStatus() {
        open()
        compose.onNodeWithText("Uganda · UGX").performClick()
        waitFor("UGX 15,000")
        tap("Pay with MTN MoMo")
        tap("Subscribe Now")
        waitForToast("Please enter your mobile phone number")
        // With no number the screen stops at a toast, and no checkout reaches the stub.
        assertEquals(0, checkouts().length())

        scrollTo("Mobile Number")
        compose.onNode(hasSetTextAction()).performTextInput("772123456")
        tap("Subscribe Now")
        waitFor("Payment Prompt Sent!")
        // The prompt dialog repeats the number that was entered.
        compose.onNode(hasAnyAncestor(isDialog()) and hasText("772123456", substring = true)).assertExists()
        val request = checkouts().getJSONObject(0).getJSONObject("request")
        // The request carries the chosen country's code and method id.
        assertEquals("UG", request.getString("country"))
        assertEquals("mtn_ug", request.getString("method"))

        compose.onNodeWithText("Check Status").performClick()
        waitForToast("Payment pending")
        // Verify is tied to the checkout: same tx ref, user and device.
        val verify = verifies().getJSONObject(0).getJSONObject("request")
        // Verify reuses the checkout response's tx_ref and the same user and device ids.
        assertEquals(checkouts().getJSONObject(0).getJSONObject("response").getString("tx_ref"), verify.getString("tx_ref"))
        assertEquals(request.getLong("user_id"), verify.getLong("user_id"))
        assertEquals(request.getString("device_id"), verify.getString("device_id"))
        // A pending status leaves the prompt dialog open.
        compose.onNodeWithText("Payment Prompt Sent!").assertExists()
    }

    @Test
    fun usdtShowsAddressAmountAndMemoWithCopyButtons() {
        open()
        tap("Pay with USDT")
        tap("Subscribe Now")
        // The address-based method shows the amount to send in the plan's price.
        waitFor("Pay 4.99 USDT")
        val txRef = checkouts().getJSONObject(0).getJSONObject("response").getString("tx_ref")
        compose.onNodeWithText("TStubAddressOnlyForLocalTests000000").assertExists()
        // The memo shown is the checkout's tx_ref.
        compose.onNodeWithText(txRef).assertExists()

        // The COPY buttons follow screen order: [0] copies the address and [1] copies the memo.
        compose.onAllNodesWithText("COPY")[1].performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(txRef, clipboard.primaryClip!!.getItemAt(0).text.toString())
        compose.onAllNodesWithText("COPY")[0].performClick()
        assertEquals("TStubAddressOnlyForLocalTests000000", clipboard.primaryClip!!.getItemAt(0).text.toString())

        compose.onNodeWithText("I've Sent — Verify").performClick()
        waitForToast("Payment pending")
        assertEquals(txRef, verifies().getJSONObject(0).getJSONObject("request").getString("tx_ref"))
    }

    @Test
    fun cardOpensTheCheckoutPageAndLeavingItVerifiesWithoutVip() {
        val scenario = open()
        // No method is tapped, so the default is used, which the request records as "card".
        tap("Subscribe Now")
        waitFor("Checkout")
        val response = checkouts().getJSONObject(0).getJSONObject("response")
        assertEquals("card", checkouts().getJSONObject(0).getJSONObject("request").getString("method"))
        scenario.onActivity { a ->
            val web = findWebView(a.window.decorView)!!
            // The checkout page loads exactly the checkout_url the stub returned.
            assertEquals(response.getString("checkout_url"), shadowOf(web).lastLoadedUrl)
        }

        compose.onNodeWithContentDescription("Back").performClick()
        // Leaving the page returns to the plan screen and starts a verify.
        waitFor("Alta Premium")
        waitForToast("Payment pending")
        val verify = verifies().getJSONObject(0)
        assertEquals(response.getString("tx_ref"), verify.getJSONObject("request").getString("tx_ref"))
        // known is true because the stub recognised the tx_ref. Since the payment is only pending,
        // VIP stays off.
        assertTrue(verify.getBoolean("known"))
        assertFalse(AppDataStore(context).isVip())
    }

    @Test
    fun failuresAreReportedAndGrantNothing() {
        // Only the first checkout fails.
        StubServer.post("_stub/fail", JSONObject(mapOf("path" to "/premium/checkout", "status" to 500, "times" to 1)).toString())
        open()
        tap("Pay with USDT")
        tap("Subscribe Now")
        waitForToast("Checkout failed")
        // A failed checkout opens no payment sheet.
        compose.onNodeWithText("Pay 4.99 USDT").assertDoesNotExist()

        // The second checkout succeeds, and now only the next verify fails.
        StubServer.post("_stub/fail", JSONObject(mapOf("path" to "/premium/verify", "status" to 500, "times" to 1)).toString())
        tap("Subscribe Now")
        waitFor("Pay 4.99 USDT")
        compose.onNodeWithText("I've Sent — Verify").performClick()
        waitForToast("Could not verify")
        // A failed verify keeps the payment sheet open and grants nothing.
        compose.onNodeWithText("Pay 4.99 USDT").assertExists()
        assertFalse(AppDataStore(context).isVip())
    }

    @Test
    fun pricingThatCannotLoadSaysSo() {
        StubServer.use(up = false)
        // Launched directly, without open(), because that helper would wait for a country list
        // that never loads.
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("drametor://subscription")).setClass(context, MainActivity::class.java))
        waitForToast("Could not load pricing")
        // With no pricing, no Subscribe button is offered.
        assertTrue(compose.onAllNodesWithText("Subscribe Now", substring = true).fetchSemanticsNodes().isEmpty())
    }

    /**
     * Depth-first search for the first WebView in the view tree.
     */
    private fun findWebView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findWebView(v.getChildAt(it)) }
        else -> null
    }
}

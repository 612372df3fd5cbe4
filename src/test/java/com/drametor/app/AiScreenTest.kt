/*
 * Robolectric UI tests of the MovAi screen backed by StubServer: each launches MainActivity, taps
 * the MovAi tab and works the chat through its text field and Send button. They check that a typed
 * question shows as a bubble and is followed by the stub's answer, that a suggestion chip sends
 * its own text, and that a blank message is ignored while an unreachable server shows a network
 * error as the reply.
 */
package com.drametor.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drametor.app.testing.StubServer
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = StubServer.use()

    private fun openAi() {
        val context: Context = ApplicationProvider.getApplicationContext()
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java))
        compose.waitForIdle()
        compose.onNodeWithText("MovAi").performClick()
        compose.waitForIdle()
    }

    private fun send(text: String) {
        // hasSetTextAction matches any editable field, and onNode fails if the screen has more
        // than one.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitForIdle()
    }

    /**
     * Answers arrive asynchronously, so this polls up to 30 seconds for the text anywhere on
     * screen as a substring, failing on timeout.
     */
    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aTypedQuestionShowsThenTheStandInsAnswer() {
        openAi()
        send("Any sci-fi series?")
        compose.onNodeWithText("Any sci-fi series?").assertExists()
        waitForText("Starforge Academy")
        compose.onNodeWithText("Titles matching \"sci\"", substring = true).assertExists()
    }

    @Test
    fun aSuggestionChipSendsItsText() {
        openAi()
        compose.onNodeWithText("Romance series").performClick()
        waitForText("Titles matching \"romance\"")
        // The chip and the user's bubble.
        compose.onAllNodesWithText("Romance series").assertCountEquals(2)
    }

    @Test
    fun aBlankSendDoesNothingAndAFailureShowsAsTheReply() {
        // Called before openAi, so the activity starts with the server set as down.
        StubServer.use(up = false)
        openAi()
        send("   ")
        // Nothing was sent: no thinking row, and the field was not cleared.
        compose.onNodeWithText("Thinking…").assertDoesNotExist()
        // The field still holds the three spaces, showing the blank send did not clear it.
        compose.onNode(hasSetTextAction()).assert(hasText("   "))

        send("Something funny")
        waitForText("Network problem — check your connection.")
    }
}

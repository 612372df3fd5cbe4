package com.drametor.app.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.drametor.app.data.api.MovieRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Submit handler for the modal's "Send Request" button. */
@Suppress("LongParameterList")
class SendRequestClickHandler(
    private val scope: CoroutineScope,
    private val reqSubmitting: MutableState<Boolean>,
    private val repository: MovieRepository,
    private val reqTitle: MutableState<String>,
    private val reqNotes: MutableState<String>,
    private val context: Context,
    private val showRequestDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Set before the coroutine starts, so the label switches to "Sending…" at once.
        reqSubmitting.value = true
        // Submits a movie request from the modal. It sets the shared submitting flag and calls the
        // repository in a coroutine on the given scope. On success it clears the form and closes
        // the dialog; on failure it toasts. Either way it then resets the flag.
        scope.launch {
            // Surrounding whitespace is removed, so "  Up  " is sent as "Up".
            val result = repository.submitMovieRequest(
                reqTitle.value.trim(),
                reqNotes.value.trim(),
            )
            if (result.isSuccess) {
                Toast.makeText(context, "🎬 Request sent to admins! We'll add it soon.", Toast.LENGTH_LONG).show()
                reqTitle.value = ""
                reqNotes.value = ""
                showRequestDialog.value = false
            }
            // A Result is either a success or a failure, so only one of the two toasts appears.
            if (result.exceptionOrNull() != null) {
                Toast.makeText(context, "Could not submit request. Please try again.", Toast.LENGTH_SHORT).show()
            }
            // Reset after either outcome, which returns the label to "Send Request".
            reqSubmitting.value = false
        }
    }
}

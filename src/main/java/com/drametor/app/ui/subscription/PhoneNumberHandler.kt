/*
 * Writes each string it is invoked with straight into the shared phone-number MutableState, so it
 * can be passed wherever a (String) -> Unit callback is expected.
 */
package com.drametor.app.ui.subscription

import androidx.compose.runtime.MutableState

private fun setPhoneNumber(phoneNumber: MutableState<String>, value: String) {
  val v: String = value
  phoneNumber.value = v
}

internal class PhoneNumberHandler(private val phoneNumber: MutableState<String>) : (String) -> Unit {
  override fun invoke(value: String) { setPhoneNumber(phoneNumber, value) }
}

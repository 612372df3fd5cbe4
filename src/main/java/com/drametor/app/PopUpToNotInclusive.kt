/*
 * Keeps the popUpTo target on the back stack; NavigateHomeOptions uses it.
 */
package com.drametor.app

import androidx.navigation.PopUpToBuilder

// `popUpTo(...) { inclusive = false }`
internal object PopUpToNotInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.inclusive = false
    }
}

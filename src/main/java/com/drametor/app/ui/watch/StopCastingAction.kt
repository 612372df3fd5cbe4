/*
 * Stateless singleton callback that only delegates to CastController.stopCasting().
 */
package com.drametor.app.ui.watch

import com.drametor.app.player.CastController

internal object StopCastingAction : () -> Unit {
    override fun invoke() {
        CastController.stopCasting()
    }
}

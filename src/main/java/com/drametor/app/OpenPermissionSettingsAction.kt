package com.drametor.app

// Opens the permission settings through the hosting activity, if any.
internal class OpenPermissionSettingsAction(private val hostActivity: MainActivity?) : () -> Unit {
    override fun invoke() { hostActivity?.openPermissionSettings() }
}

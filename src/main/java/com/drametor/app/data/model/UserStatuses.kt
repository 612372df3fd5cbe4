package com.drametor.app.data.model

/** An account's statuses; [vipUntilMs] is the VIP expiry in epoch ms, 0 when not VIP. */
data class UserStatuses(val vipUntilMs: Long = 0L)

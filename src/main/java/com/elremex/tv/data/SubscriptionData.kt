/*
 * Immutable subscription snapshot: status, usability flag, optional dates, remaining days, plan,
 * device limit.
 */
package com.elremex.tv.data

data class SubscriptionData(
    val status: String,
    val usable: Boolean,
    val startsAt: String?,
    val expiresAt: String?,
    val daysRemaining: Int?,
    val planName: String?,
    val deviceLimit: Int?
)

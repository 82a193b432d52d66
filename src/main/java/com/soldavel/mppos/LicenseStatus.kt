/*
 * Carries a serializable license snapshot: activation flag, machine, expiry text, remaining days,
 * message.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class LicenseStatus(
    val isActivated: Boolean,
    val machineId: String,
    val expiryDate: String,
    val daysRemaining: Int,
    val message: String
)

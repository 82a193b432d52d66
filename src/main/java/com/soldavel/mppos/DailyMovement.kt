package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * Sales and expenses are separate per-day totals; date is a plain string.
 */
@Serializable
data class DailyMovement(
    val date: String,   // day
    val sales: Float, // total amount
    val expenses: Float // total amount
)

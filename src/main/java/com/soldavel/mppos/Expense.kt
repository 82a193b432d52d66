/*
 * Describes one expense as an immutable data class that kotlinx.serialization can encode and
 * decode.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * Fields with a default, such as the optional names and contact, take null when missing from
 * decoded input.
 */
@Serializable
data class Expense(
    val id: Int,
    val amount: Float,
    val categoryId: Int,
    val categoryName: String? = null,
    val dateTime: Long,
    val description: String,
    val paymentMethod: PaymentMethod,
    val userId: Int,
    val userName: String? = null,
    val contactId: Int? = null,
    val contactName: String? = null,
)

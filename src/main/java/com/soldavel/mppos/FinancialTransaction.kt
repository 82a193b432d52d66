/*
 * Serializable immutable record describing one financial transaction.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * Type, amount, dateTime and description are required; the remaining four properties default to
 * null when omitted.
 */
@Serializable
data class FinancialTransaction(
    val type: FinancialTransactionType,
    val amount: Float,
    val dateTime: Long,
    val description: String,
    val referenceId: Int? = null,
    val contactName: String? = null,
    val userName: String? = null,
    val paymentMethod: PaymentMethod? = null,
)

/*
 * Pairs one payment method with a float amount, serializable through kotlinx.serialization.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class InvoicePayment(
    val method: PaymentMethod,
    val amount: Float
)

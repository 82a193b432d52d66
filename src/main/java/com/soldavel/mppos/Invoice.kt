package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * Serializable invoice header; contact, customer name and edit flag may be omitted when decoding.
 */
@Serializable
data class Invoice(
    val id: Int,
    val invoiceNumber: String,
    val dateTime: Long,
    val totalAmount: Float,
    val discount: Float,
    val finalAmount: Float,
    val paymentMethod: PaymentMethod,
    val sellerId: Int,
    val contactId: Int? = null,
    val customerName: String? = null,
    val isEdited: Boolean = false
)

/*
 * Carries one quick sale as a serializable value: the item, its supplier and cost, the customer,
 * and the payment.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * When imei2 or condition is missing from the input, it defaults to null or ItemCondition.NEW.
 */
@Serializable
data class QuickSaleRequest(
    val productId: Int,
    val imei: String,
    val imei2: String? = null,
    val supplierId: Int,
    val costPrice: Float,
    val customerId: Int?,
    val customerName: String?,
    val sellingPrice: Float,
    val amountReceived: Float,
    val paymentMethod: PaymentMethod,
    val condition: ItemCondition = ItemCondition.NEW
)

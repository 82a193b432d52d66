/*
 * Serializable invoice line holding a product, an optional stock item (null by default), quantity,
 * unit price and total price.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class InvoiceItem(
    val id: Int,
    val invoiceId: Int,
    val productId: Int,
    val stockItemId: Int? = null,
    val quantity: Int,
    val unitPrice: Float,
    val totalPrice: Float
)

/*
 * Serializable record joining one invoice with its items; cheques and payments default to empty
 * lists.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class SaleData(
    val invoice: Invoice,
    val items: List<InvoiceItem>,
    val cheques: List<Cheque> = emptyList(),
    val payments: List<InvoicePayment> = emptyList()
)

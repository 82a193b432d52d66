package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * itemIds are invoice item ids of the invoice named by invoiceId; reason may be omitted.
 */
@Serializable
data class ReturnInvoiceRequest(
    val invoiceId: Int,
    val itemIds: List<Int>,
    val reason: String? = null
)

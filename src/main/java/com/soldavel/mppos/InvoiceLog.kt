/*
 * Serializable record of one change made to an invoice by a user, with its time.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class InvoiceLog(
    val id: Int,
    val invoiceId: Int,
    val userId: Int,
    val changeDescription: String,
    val dateTime: Long
)

package com.soldavel.mppos

import kotlinx.serialization.Serializable

// Cheque data class: Represents a cheque.
@Serializable
data class Cheque(
    val id: Int,
    val chequeNumber: String,
    val bankId: Int,
    val amount: Float,
    val dueDate: Long, // Store Date as a Long timestamp
    val status: ChequeStatus,
    val type: ChequeType,
    val contactId: Int? = null,
    val invoiceId: Int? = null, // Nullable for non-invoice related cheques
    val notes: String? = null
)

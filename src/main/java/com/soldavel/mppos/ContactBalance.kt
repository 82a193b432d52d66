package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * Balance is stored, not derived here, so nothing keeps it equal to totalInvoiced minus totalPaid.
 */
@Serializable
data class ContactBalance(
    val contact: Contact,
    val totalInvoiced: Float,       // مجموع فاکتور
    val totalPaid: Float,           // مجموع پرداختی
    val balance: Float             // مانده (بدهکار یا طلبکار)
)

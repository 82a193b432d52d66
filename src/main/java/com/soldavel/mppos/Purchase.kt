package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * A purchase from a supplier, recorded by the user who entered it.
 */
@Serializable
data class Purchase(
    val id: Int,
    val supplierId: Int,
    val dateTime: Long,
    val totalAmount: Float,
    val userId: Int
)

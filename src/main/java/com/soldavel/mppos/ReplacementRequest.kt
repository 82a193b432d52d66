/*
 * Serializable request carrying an old item id and new serial numbers.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * Nullable defaulted fields may be omitted from decoded input.
 */
@Serializable
data class ReplacementRequest(
    val oldItemId: Int,
    val newSerialNumber: String,
    val newSerialNumber2: String? = null,
    val notes: String? = null
)

package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * A customer or supplier; phone and opening balance may be omitted when decoding.
 */
@Serializable
data class Contact(
    val id: Int,
    val name: String,
    val phone: String? = null,
    val openingBalance: Float = 0f
)

package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * Store details for printed output; only the name is required.
 */
@Serializable
data class StoreInfo(
    val name: String,
    val phone: String? = null,
    val address: String? = null,
    val email: String? = null,
    val logoUrl: String? = null,
    val notes: String? = null
)

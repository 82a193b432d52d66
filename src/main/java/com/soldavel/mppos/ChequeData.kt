/*
 * Serializable pairing of a cheque with an optional bank name, which decodes as null when absent.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class ChequeData(
    val cheque: Cheque,
    val bankName: String? = null,
)

/*
 * Decoded cloud backup reply with success flag, backup entries, optional message.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * Missing data or message fields decode to an empty list or null.
 */
@Serializable
data class CloudBackupResponse(
    val success: Boolean,
    val data: List<CloudBackupInfo> = emptyList(),
    val message: String? = null
)

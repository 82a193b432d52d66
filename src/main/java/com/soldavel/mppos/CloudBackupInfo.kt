/*
 * Serializable backup entry record; field names such as real_name serve as serialized keys
 * unchanged.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class CloudBackupInfo(
    val id: Int,
    val real_name: String,
    val date: String,
    val size: Long
)

package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * One .safe file in backups/, as listed to clients.
 */
@Serializable
data class BackupInfo(
    val name: String,
    val size: Long,
    val lastModified: Long
)

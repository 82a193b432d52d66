/*
 * Comparator that puts the most recently modified BackupInfo first, by descending lastModified.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.BackupInfo

/** Orders backups newest first. */
internal class NewestBackupFirst : Comparator<BackupInfo> {
    override fun compare(a: BackupInfo, b: BackupInfo): Int = b.lastModified.compareTo(a.lastModified)
}

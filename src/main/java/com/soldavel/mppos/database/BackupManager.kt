package com.soldavel.mppos.database

object BackupManager {
    fun createSecureBackup(zipPath: String, securePath: String): Unit = TODO("encrypted backups")
    fun decryptBackup(securePath: String, zipPath: String): Boolean = TODO("encrypted backups")
}

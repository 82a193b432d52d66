package com.soldavel.mppos.database

import com.soldavel.mppos.CloudBackupInfo
import java.io.File

object CloudBackupService {
    fun uploadToCloud(file: File): Boolean = TODO("cloud backups")
    fun listCloudBackups(): List<CloudBackupInfo> = TODO("cloud backups")
    fun downloadFromCloud(id: Int): ByteArray? = TODO("cloud backups")
}

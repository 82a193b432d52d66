/*
 * Serves the HTTP endpoints for store settings, encrypted database backups (create, list,
 * download, restore from disk, upload or cloud) and license activation. Every backup route first
 * checks MANAGE_BACKUP, and the settings and activation writes check MANAGE_SETTINGS. All four
 * restore routes follow one sequence: they get an encrypted file, decrypt it into a temporary zip
 * with BackupManager, hand that zip to DatabaseFactory.restoreDatabaseFromZip, delete the
 * temporaries and broadcast "APP_RELOAD" to connected clients. Backups live as ".safe" files in a
 * "backups" directory resolved against the working directory, and the temporary files use fixed
 * names.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.ActivationRequest
import com.soldavel.mppos.BackupInfo
import com.soldavel.mppos.Permission
import com.soldavel.mppos.StoreInfo
import com.soldavel.mppos.database.BackupManager
import com.soldavel.mppos.database.CloudBackupService
import com.soldavel.mppos.database.DatabaseFactory
import com.soldavel.mppos.security.LicenseManager
import com.soldavel.mppos.security.checkPermission
import com.soldavel.mppos.utils.ConnectionManager
import io.ktor.http.ContentDisposition
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.forEachPart
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.io.File
import java.util.concurrent.atomic.AtomicReference

fun Route.systemRoutes() {
    get("/system/store-info") {
        // No permission check guards this read. The result of dbQuery is sent back as it is.
        val info = DatabaseFactory.dbQuery(LoadStoreInfo())
        call.respond(info)
    }

    put("/system/store-info") {
        // The permission check runs before receive, so a caller without MANAGE_SETTINGS gets 403
        // before the body is parsed.
        if (!call.checkPermission(Permission.MANAGE_SETTINGS)) return@put call.respond(HttpStatusCode.Forbidden)
        val info = call.receive<StoreInfo>()
        DatabaseFactory.dbQuery(SaveStoreInfo(info))
        call.respond(HttpStatusCode.OK)
    }

    // --- Backups (Secure) ---
    post("/system/backup") {
        if (!call.checkPermission(Permission.MANAGE_BACKUP)) return@post call.respond(HttpStatusCode.Forbidden)
        try {
            // One timestamp feeds both names so that the plain and encrypted files share a suffix,
            // e.g. 1700000000000 gives temp_backup_1700000000000.zip and
            // MPPOS_BACKUP_1700000000000.safe.
            val timestamp = System.currentTimeMillis()
            val tempH2Name = "temp_backup_$timestamp.zip"
            val finalSecureName = "MPPOS_BACKUP_$timestamp.safe"
            
            // The plain zip must exist before createSecureBackup runs, because that call reads it
            // back by this same name.
            DatabaseFactory.createBackup(tempH2Name)
            
            val backupDir = File("backups")
            // mkdir creates only this single directory.
            if (!backupDir.exists()) backupDir.mkdir()
            
            val secureFile = File(backupDir, finalSecureName)
            BackupManager.createSecureBackup(tempH2Name, secureFile.absolutePath)
            
            // "location" is a fixed string and is not derived from backupDir.
            call.respond(mapOf(
                "status" to "success", 
                "message" to "Secure backup created successfully",
                "fileName" to finalSecureName,
                "location" to "server/backups/"
            ))
        } catch (e: Exception) {
            // A failure in either the zip step or the encryption step ends up here as a 500 with
            // the exception message.
            call.respond(HttpStatusCode.InternalServerError, mapOf(
                "status" to "error",
                "message" to (e.message ?: "Unknown error occurred during backup")
            ))
        }
    }

    get("/system/backups") {
        if (!call.checkPermission(Permission.MANAGE_BACKUP)) return@get call.respond(HttpStatusCode.Forbidden)
        val backupDir = File("backups")
        // A missing directory yields an empty list rather than an error.
        if (!backupDir.exists()) return@get call.respond(emptyList<BackupInfo>())
        
        // Only ".safe" files are listed. If listFiles returns null on an I/O error, the elvis at
        // the end gives an empty list.
        val backups = backupDir.listFiles { file -> file.extension == "safe" }?.map { file ->
            BackupInfo(
                name = file.name,
                size = file.length(),
                lastModified = file.lastModified()
            )
        }?.sortedWith(NewestBackupFirst()) ?: emptyList()
        
        call.respond(backups)
    }

    get("/system/backups/{fileName}") {
        if (!call.checkPermission(Permission.MANAGE_BACKUP)) return@get call.respond(HttpStatusCode.Forbidden)
        val fileName = call.parameters["fileName"] ?: return@get call.respond(HttpStatusCode.BadRequest)
        // File(fileName).name keeps only the last path segment, so "../x.safe" resolves to
        // backups/x.safe.
        val file = File("backups/${File(fileName).name}")
        if (file.exists() && file.extension == "safe") {
            // The attachment name is the raw path parameter as the client sent it.
            call.response.header(HttpHeaders.ContentDisposition, ContentDisposition.Attachment.withParameter(ContentDisposition.Parameters.FileName, fileName).toString())
            call.respondFile(file)
        } else {
            call.respond(HttpStatusCode.NotFound)
        }
    }

    post("/system/restore/{fileName}") {
        if (!call.checkPermission(Permission.MANAGE_BACKUP)) return@post call.respond(HttpStatusCode.Forbidden)

        val fileName = call.parameters["fileName"] ?: return@post call.respond(HttpStatusCode.BadRequest)
        // The same last-segment trimming as the download route applies here.
        val secureFile = File("backups/${File(fileName).name}")
        
        if (!secureFile.exists()) {
            call.respond(HttpStatusCode.NotFound, "Backup file not found")
            return@post
        }

        try {
            // 1. Decrypt to temp file
            val tempZip = File("temp_restore.zip")
            // decryptBackup reports failure by returning false rather than throwing, and false
            // leads to the 400 branch.
            val success = BackupManager.decryptBackup(secureFile.absolutePath, tempZip.absolutePath)
            
            if (success) {
                // 2. Restore using DatabaseFactory
                DatabaseFactory.restoreDatabaseFromZip(tempZip)
                // The temporary zip is deleted only after restoreDatabaseFromZip returns.
                tempZip.delete()
                
                // 3. Notify all clients (Auto-Refresh sequence)
                ConnectionManager.broadcast("APP_RELOAD")
                
                // The response is sent after the broadcast.
                call.respond(mapOf("status" to "success", "message" to "System restored to $fileName"))
            } else {
                call.respond(HttpStatusCode.BadRequest, "Invalid backup file or encryption")
            }
        } catch (e: Exception) {
            call.respond(HttpStatusCode.InternalServerError, "Restore failed: ${e.message}")
        }
    }

    post("/system/restore-upload") {
        if (!call.checkPermission(Permission.MANAGE_BACKUP)) return@post call.respond(HttpStatusCode.Forbidden)
        val multipart = call.receiveMultipart()
        // The holder lets the ReceiveUploadedBackup callback hand back the file it wrote. It stays
        // null when no part sets it.
        val tempSecureFile = AtomicReference<File?>()

        try {
            // Stores the uploaded file into tempSecureFile
            multipart.forEachPart(ReceiveUploadedBackup(tempSecureFile))

            // A missing or zero-length upload is rejected before decryption is tried.
            if (tempSecureFile.get() == null || tempSecureFile.get()!!.length() == 0L) {
                return@post call.respond(HttpStatusCode.BadRequest, "Failed to receive file")
            }

            // 2. Decrypt and Restore
            val tempZip = File("temp_upload_restore.zip")
            val success = BackupManager.decryptBackup(tempSecureFile.get()!!.absolutePath, tempZip.absolutePath)

            if (success) {
                DatabaseFactory.restoreDatabaseFromZip(tempZip)
                tempZip.delete()
                // On success both temporaries are removed. The else branch deletes only the
                // uploaded file.
                tempSecureFile.get()?.delete()
                ConnectionManager.broadcast("APP_RELOAD")
                call.respond(mapOf("status" to "success", "message" to "Database restored successfully"))
            } else {
                tempSecureFile.get()?.delete()
                call.respond(HttpStatusCode.BadRequest, "Invalid backup file or corrupt encryption")
            }
        } catch (e: Exception) {
            // The stack trace is printed only here among the restore routes.
            e.printStackTrace()
            call.respond(HttpStatusCode.InternalServerError, "Restore failed: ${e.message}")
        }
    }

    post("/system/sync-cloud/{fileName}") {
        if (!call.checkPermission(Permission.MANAGE_BACKUP)) return@post call.respond(HttpStatusCode.Forbidden)
        val fileName = call.parameters["fileName"] ?: return@post call.respond(HttpStatusCode.BadRequest)
        // Name trimming as in download, but any extension is accepted.
        val file = File("backups/${File(fileName).name}")
        if (!file.exists()) return@post call.respond(HttpStatusCode.NotFound)
        
        // uploadToCloud returns a boolean that picks between 200 and 500.
        val success = CloudBackupService.uploadToCloud(file)
        if (success) call.respond(HttpStatusCode.OK, "Synced to private cloud") else call.respond(HttpStatusCode.InternalServerError, "Cloud sync failed")
    }

    get("/system/cloud-backups") {
        if (!call.checkPermission(Permission.MANAGE_BACKUP)) return@get call.respond(HttpStatusCode.Forbidden)
        call.respond(CloudBackupService.listCloudBackups())
    }

    post("/system/cloud-restore/{id}") {
        if (!call.checkPermission(Permission.MANAGE_BACKUP)) return@post call.respond(HttpStatusCode.Forbidden)
        // A non-numeric id such as "abc" makes toIntOrNull return null, which gives a 400.
        val id = call.parameters["id"]?.toIntOrNull() ?: return@post call.respond(HttpStatusCode.BadRequest)
        try {
            val bytes = CloudBackupService.downloadFromCloud(id)
            // null from downloadFromCloud means the file is not found and gives a 404.
            if (bytes == null) return@post call.respond(HttpStatusCode.NotFound, "File not found in cloud")
            
            // Save and Restore
            val tempFile = File("temp_cloud_restore.safe")
            // The downloaded bytes are written to disk because decryptBackup takes file paths, not
            // bytes.
            tempFile.writeBytes(bytes)
            
            val tempZip = File("temp_cloud_restore.zip")
            if (BackupManager.decryptBackup(tempFile.absolutePath, tempZip.absolutePath)) {
                DatabaseFactory.restoreDatabaseFromZip(tempZip)
                tempZip.delete()
                tempFile.delete()
                ConnectionManager.broadcast("APP_RELOAD")
                call.respond(mapOf("status" to "success", "message" to "Restored from cloud successfully"))
            } else {
                tempFile.delete()
                call.respond(HttpStatusCode.BadRequest, "Decryption failed")
            }
        } catch (e: Exception) {
            call.respond(HttpStatusCode.InternalServerError, e.message ?: "Restore failed")
        }
    }

    // --- License Management ---
    get("/system/license") {
        // License status is returned without any permission check.
        call.respond(LicenseManager.getStatus())
    }

    post("/system/activate") {
        if (!call.checkPermission(Permission.MANAGE_SETTINGS)) return@post call.respond(HttpStatusCode.Forbidden)
        val request = call.receive<ActivationRequest>()
        // The boolean from activate decides between 200 and 400.
        val success = LicenseManager.activate(request.activationKey)
        if (success) {
            call.respond(HttpStatusCode.OK, "System activated successfully")
        } else {
            call.respond(HttpStatusCode.BadRequest, "Invalid Activation Key")
        }
    }
}

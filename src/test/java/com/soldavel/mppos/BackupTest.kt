/*
 * End-to-end tests of backup and restore through the HTTP routes, each run inside posTest with an
 * admin token, plus one direct check of BackupManager decryption. The store name serves as the
 * marker: it is set, backed up, changed, then read back after a restore to show that the backed-up
 * data returned.
 */
package com.soldavel.mppos

import com.soldavel.mppos.database.BackupManager
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.ApplicationTestBuilder
import kotlinx.serialization.json.Json
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class BackupTest {
    private suspend fun ApplicationTestBuilder.setStoreName(admin: String, name: String) =
        client.put("/system/store-info") { json(admin, """{"name":"$name"}""") }

    private suspend fun ApplicationTestBuilder.storeName(admin: String) =
        Json.decodeFromString<StoreInfo>(client.get("/system/store-info") { header(HttpHeaders.Authorization, admin) }.bodyAsText()).name

    @Test
    fun restoreBringsBackTheBackedUpData() = posTest { admin ->
        setStoreName(admin, "Old name")
        // The name that backup returns is the one the restore and download routes take.
        val name = backup(admin)
        setStoreName(admin, "New name")
        assertEquals(HttpStatusCode.OK, client.post("/system/restore/$name") { header(HttpHeaders.Authorization, admin) }.status)
        assertEquals("Old name", storeName(admin))
        // Restoring a name that has no backup answers 404.
        assertEquals(HttpStatusCode.NotFound, client.post("/system/restore/none.safe") { header(HttpHeaders.Authorization, admin) }.status)

        // CREATE_SALE and MANAGE_SETTINGS together still do not allow creating a backup.
        val cashier = userWith("cashier", Permission.CREATE_SALE, Permission.MANAGE_SETTINGS)
        assertEquals(HttpStatusCode.Forbidden, client.post("/system/backup") { header(HttpHeaders.Authorization, cashier) }.status)
    }

    @Test
    fun restoreUploadTakesADownloadedBackupAndRefusesOtherFiles() = posTest { admin ->
        setStoreName(admin, "Uploaded name")
        val name = backup(admin)
        // The pause gives the second backup a later modification time, so it must head the list.
        Thread.sleep(20)
        val newest = backup(admin)
        val listed = Json.decodeFromString<List<BackupInfo>>(client.get("/system/backups") { header(HttpHeaders.Authorization, admin) }.bodyAsText())
        assertEquals(newest, listed.first().name)
        // The whole list must be sorted newest first, not just its head.
        assertEquals(listed.sortedByDescending { it.lastModified }, listed)
        val bytes = client.get("/system/backups/$name") { header(HttpHeaders.Authorization, admin) }.bodyAsBytes()
        setStoreName(admin, "Later name")

        // Posts the bytes as a multipart field named file, with the filename b.safe.
        suspend fun upload(content: ByteArray) = client.submitFormWithBinaryData("/system/restore-upload", formData {
            append("file", content, Headers.build { append(HttpHeaders.ContentDisposition, "filename=\"b.safe\"") })
        }) { header(HttpHeaders.Authorization, admin) }
        // Uploading the downloaded bytes brings back the name from backup time and replaces Later
        // name.
        assertEquals(HttpStatusCode.OK, upload(bytes).status)
        assertEquals("Uploaded name", storeName(admin))
        // Plain text that is not a backup must be refused with 400.
        assertEquals(HttpStatusCode.BadRequest, upload("not a backup at all, just some text".toByteArray()).status)
    }

    @Test
    fun decryptRefusesAnotherKeysBackup() {
        // A backup sealed with another passphrase must fail to decrypt and must leave no output
        // file behind.
        val zip = File.createTempFile("plain", ".zip").apply { writeText("zip bytes") }
        val safe = File.createTempFile("other", ".safe")
        BackupManager.createSecureBackup(zip.path, safe.path, passphrase = "someone else's key")
        val out = File(safe.path + ".zip")
        assertFalse(BackupManager.decryptBackup(safe.path, out.path))
        assertFalse(out.exists())
    }
}

/*
 * Tests the cloud backup and licence routes against a stub cloud server that runs as a separate
 * Java process; each test stops it in finally. The sync test uploads a fresh backup, finds it in
 * the cloud list by real_name, restores it by id and checks that the store name came back. Once
 * the stub is stopped, a sync must fail with 500.
 */
package com.soldavel.mppos

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json
import java.net.Socket
import java.net.URI
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class CloudTest {
    /** Starts stubs/CloudServer.java on the port of Surefire's POS_CLOUD_URL and returns it once it listens. */
    private fun startCloudServer(): Process {
        // The stub listens on the same port the application uses for the cloud.
        val port = URI(System.getenv("POS_CLOUD_URL")).port
        val java = "${System.getProperty("java.home")}/bin/java"
        val folder = Files.createTempDirectory("cloud").toString()
        // Launches the source file named by the cloudStub property directly with java, passing the
        // port and an empty storage folder; the stub's output joins the test's.
        val process = ProcessBuilder(java, System.getProperty("cloudStub"), "$port", folder).inheritIO().start()
        // Polls up to 200 times at 100 ms intervals, about 20 seconds, until a TCP connect
        // succeeds.
        repeat(200) {
            if (runCatching { Socket("localhost", port).close() }.isSuccess) return process
            Thread.sleep(100)
        }
        // The process is killed before failing so that it does not outlive the test.
        process.destroy()
        error("the cloud replacement server did not start")
    }

    @Test
    fun syncListAndRestoreFromCloud() = posTest { admin ->
        val cloud = startCloudServer()
        try {
            client.put("/system/store-info") { json(admin, """{"name":"Cloud name"}""") }
            val name = backup(admin)
            assertEquals(HttpStatusCode.OK, client.post("/system/sync-cloud/$name") { header(HttpHeaders.Authorization, admin) }.status)
            val listed = Json.decodeFromString<List<CloudBackupInfo>>(
                client.get("/system/cloud-backups") { header(HttpHeaders.Authorization, admin) }.bodyAsText()
            ).single { it.real_name == name }

            client.put("/system/store-info") { json(admin, """{"name":"Local name"}""") }
            assertEquals(HttpStatusCode.OK, client.post("/system/cloud-restore/${listed.id}") { header(HttpHeaders.Authorization, admin) }.status)
            val info = client.get("/system/store-info") { header(HttpHeaders.Authorization, admin) }.bodyAsText()
            assertEquals("Cloud name", Json.decodeFromString<StoreInfo>(info).name)
            // An unknown cloud id answers 404.
            assertEquals(HttpStatusCode.NotFound, client.post("/system/cloud-restore/9999") { header(HttpHeaders.Authorization, admin) }.status)
        } finally {
            cloud.destroy()
            // Waiting for the exit lets the port close before the offline sync below.
            cloud.waitFor()
        }
        val offline = client.post("/system/sync-cloud/${backup(admin)}") { header(HttpHeaders.Authorization, admin) }
        assertEquals(HttpStatusCode.InternalServerError, offline.status)
    }

    @Test
    fun licenceIsNotActivatedAndActivationIsRefused() = posTest { admin ->
        val cloud = startCloudServer()
        try {
            val status = Json.decodeFromString<LicenseStatus>(client.get("/system/license") { header(HttpHeaders.Authorization, admin) }.bodyAsText())
            assertFalse(status.isActivated)
            // The machine id is 16 characters long.
            assertEquals(16, status.machineId.length)
            val activation = client.post("/system/activate") { json(admin, """{"activationKey":"AAAA-BBBB-CCCC"}""") }
            // The stub refuses this key, so the route answers 400 with this text and the status
            // stays not activated.
            assertEquals(HttpStatusCode.BadRequest, activation.status)
            assertEquals("Invalid Activation Key", activation.bodyAsText())
            assertFalse(Json.decodeFromString<LicenseStatus>(client.get("/system/license") { header(HttpHeaders.Authorization, admin) }.bodyAsText()).isActivated)
        } finally {
            cloud.destroy()
        }
    }
}

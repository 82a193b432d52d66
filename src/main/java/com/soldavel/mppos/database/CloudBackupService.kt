package com.soldavel.mppos.database

import com.soldavel.mppos.CloudBackupInfo
import com.soldavel.mppos.CloudBackupResponse
import kotlinx.serialization.json.Json
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse.BodyHandlers

/** Backups on the vendor's server at POS_CLOUD_URL (here the replacement in stubs/). */
object CloudBackupService {
    val baseUrl: String = System.getenv("POS_CLOUD_URL") ?: "http://localhost:8090"
    val http: HttpClient = HttpClient.newHttpClient()
    private val json = Json { ignoreUnknownKeys = true }

    /** True when the server took the file; false when it refused or could not be reached. */
    fun uploadToCloud(file: File): Boolean = try {
        // The name is URL-encoded so spaces or & in it keep the query intact.
        val uri = URI("$baseUrl/backups?name=" + URLEncoder.encode(file.name, Charsets.UTF_8))
        // ofFile streams the body from disk rather than loading it into memory.
        val response = http.send(HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofFile(file.toPath())).build(), BodyHandlers.ofString())
        // Needs both HTTP 200 and success in the body.
        response.statusCode() == 200 && json.decodeFromString<CloudBackupResponse>(response.body()).success
    } catch (e: Exception) {
        // Any failure, unreadable JSON included, becomes false.
        false
    }

    fun listCloudBackups(): List<CloudBackupInfo> {
        // Not caught here: network errors and an unparseable body throw to the caller.
        val response = http.send(HttpRequest.newBuilder(URI("$baseUrl/backups")).build(), BodyHandlers.ofString())
        return json.decodeFromString<CloudBackupResponse>(response.body()).data
    }

    /** The stored bytes, or null when the server has no such backup; other failures throw. */
    fun downloadFromCloud(id: Int): ByteArray? {
        val response = http.send(HttpRequest.newBuilder(URI("$baseUrl/backups/$id")).build(), BodyHandlers.ofByteArray())
        return when (response.statusCode()) {
            200 -> response.body()
            404 -> null
            else -> throw IOException("Cloud download failed: HTTP ${response.statusCode()}")
        }
    }
}

package com.soldavel.mppos.security

import com.soldavel.mppos.LicenseStatus
import com.soldavel.mppos.database.CloudBackupService
import com.soldavel.mppos.database.DatabaseFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse.BodyHandlers
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** Licensing through the vendor's server at POS_CLOUD_URL; the licence is kept beside the database. */
object LicenseManager {
    /** Holds the expiry date (yyyy-MM-dd); written only by a successful activation. */
    private val licenseFile: File get() = File(DatabaseFactory.dbFile.absoluteFile.parentFile, "license.dat")

    fun getStatus(): LicenseStatus {
        val machineId = HardwareIdProvider.getMachineId()
        // Without the file, the status is not activated, with no expiry and 0 days.
        if (!licenseFile.exists()) return LicenseStatus(false, machineId, "", 0, "System is not activated")
        val expiry = licenseFile.readText().trim()
        // Counts days from today to expiry, so on the expiry day itself the licence is still valid
        // with 0 days left. A malformed file makes LocalDate.parse throw.
        val days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(expiry)).toInt()
        return if (days >= 0) LicenseStatus(true, machineId, expiry, days, "Licence valid until $expiry")
        else LicenseStatus(false, machineId, expiry, 0, "Licence expired on $expiry")
    }

    /** True only when the server accepts the key for this machine and sends an expiry date, which is then stored. */
    fun activate(key: String): Boolean = try {
        val body = buildJsonObject {
            put("machineId", HardwareIdProvider.getMachineId())
            put("activationKey", key)
        }.toString()
        val request = HttpRequest.newBuilder(URI("${CloudBackupService.baseUrl}/license/activate"))
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build()
        val response = CloudBackupService.http.send(request, BodyHandlers.ofString())
        // The body is parsed before the status is checked, so a reply that is not JSON throws and
        // ends in the catch as false.
        val expiry = Json.parseToJsonElement(response.body()).jsonObject["expiryDate"]?.jsonPrimitive?.content
        if (response.statusCode() == 200 && expiry != null) {
            // Parsing and printing the date again stores only a valid ISO date, which is the form
            // getStatus parses.
            licenseFile.writeText(LocalDate.parse(expiry).toString())
            true
        } else false
    } catch (e: Exception) {
        // Network, parse and file errors all come back as a plain refusal.
        false
    }
}

/*
 * Builds a short machine identifier. It chooses a raw ID source from the lowercased os.name, reads
 * that ID from a system command or from system properties, then hashes it with SHA-256. Exceptions
 * inside the Windows and Linux readers are caught and replaced by property-based strings, so those
 * readers return a value instead of throwing.
 */
package com.soldavel.mppos.security

import java.io.BufferedReader
import java.io.InputStreamReader
import java.security.MessageDigest

object HardwareIdProvider {

    fun getMachineId(): String {
        val os = System.getProperty("os.name").lowercase()
        val rawId = when {
            os.contains("win") -> getWindowsId()
            os.contains("nix") || os.contains("nux") || os.contains("mac") -> getLinuxId()
            else -> "GENERIC-SYSTEM-${System.getProperty("user.name")}"
        }
        // The hex digest is 64 characters long; only the first 16 (8 bytes) are kept and
        // uppercased, so a digest starting with 3fa9 yields an ID starting with 3FA9.
        return hashString(rawId).take(16).uppercase()
    }

    private fun getWindowsId(): String {
        return try {
            // Using WMIC to get the system UUID
            val process = Runtime.getRuntime().exec("wmic csproduct get uuid")
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            reader.readLine() // header
            // If the command output stops early, readLine returns null and trim throws; the catch
            // then returns the fallback string.
            val uuid = reader.readLine().trim()

            if (uuid.isNotEmpty() && !uuid.contains("000000")) {
                uuid
            } else {
                // Fallback to Baseboard Serial if UUID is blank or zeroed
                val p2 = Runtime.getRuntime().exec("wmic baseboard get serialnumber")
                val r2 = BufferedReader(InputStreamReader(p2.inputStream))
                r2.readLine()
                r2.readLine().trim()
            }
        } catch (e: Exception) {
            "WIN-FALLBACK-${System.getProperty("os.arch")}-${System.getProperty("user.name")}"
        }
    }

    private fun getLinuxId(): String {
        return try {
            // Read the machine ID from /etc/machine-id
            val process = Runtime.getRuntime().exec("cat /etc/machine-id")
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            // Only the first line is read; empty output throws the same way and falls through to
            // the NIX fallback.
            reader.readLine().trim()
        } catch (e: Exception) {
            "NIX-FALLBACK-${System.getProperty("os.arch")}"
        }
    }

    private fun hashString(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(input.toByteArray())
        // Each byte becomes two lowercase hex digits, and negative bytes print unsigned, so -1
        // becomes ff.
        return hash.joinToString("") { "%02x".format(it) }
    }
}

package com.soldavel.mppos.database

import java.io.File
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypted backups: a .safe file is MAGIC, a 16-byte salt, a 12-byte IV and the zip encrypted with
 * AES-GCM under a key derived (PBKDF2) from POS_BACKUP_KEY.
 */
object BackupManager {
    private val MAGIC = "MPPOSBK1".toByteArray()
    /**
     * 8 magic bytes + 16 salt + 12 IV = 36 bytes before the ciphertext.
     */
    private const val HEADER = 8 + 16 + 12
    private val backupKey = System.getenv("POS_BACKUP_KEY") ?: "mppos-development-backup-key"

    private fun cipher(mode: Int, passphrase: String, salt: ByteArray, iv: ByteArray): Cipher {
        // 65536 PBKDF2 iterations, 256-bit key; the same passphrase and salt always give the same
        // key.
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, 65536, 256)
        val key = SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
        // 128-bit tag: a changed byte or another key makes doFinal throw AEADBadTagException.
        return Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(128, iv)) }
    }

    /** Encrypts the zip into securePath, then deletes the plain zip. */
    fun createSecureBackup(zipPath: String, securePath: String, passphrase: String = backupKey) {
        // A fresh salt and IV for every backup, so no key and IV pair repeats.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val sealed = cipher(Cipher.ENCRYPT_MODE, passphrase, salt, iv).doFinal(File(zipPath).readBytes())
        File(securePath).writeBytes(MAGIC + salt + iv + sealed)
        // The plain zip is removed only after the encrypted file is written; if writing throws, it
        // remains.
        File(zipPath).delete()
    }

    /** Writes the zip back and returns true; false, writing nothing, for a file that is not such a backup or another key's. */
    fun decryptBackup(securePath: String, zipPath: String): Boolean {
        val data = File(securePath).readBytes()
        // Too short or wrong magic is rejected before any key derivation.
        if (data.size < HEADER || !data.copyOf(MAGIC.size).contentEquals(MAGIC)) return false
        val zip = try {
            // Bytes 8..24 are the salt and 24..36 the IV, the layout createSecureBackup writes.
            cipher(Cipher.DECRYPT_MODE, backupKey, data.copyOfRange(8, 24), data.copyOfRange(24, HEADER))
                .doFinal(data, HEADER, data.size - HEADER)
        } catch (e: AEADBadTagException) {
            return false
        }
        File(zipPath).writeBytes(zip)
        return true
    }
}

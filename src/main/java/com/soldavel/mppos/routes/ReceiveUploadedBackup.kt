package com.soldavel.mppos.routes

import io.ktor.http.content.PartData
import io.ktor.http.content.streamProvider
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicReference

/**
 * Writes an uploaded file part to a temp file kept in the shared reference for whoever holds that
 * reference.
 */
internal class ReceiveUploadedBackup(
    private val tempSecureFile: AtomicReference<File?>
) : suspend (PartData) -> Unit {
    override suspend fun invoke(part: PartData) {
        if (part is PartData.FileItem) {
            // Each file part replaces the reference with a new temp file and deletes the one before,
            // so only the last file part is kept.
            tempSecureFile.getAndSet(File.createTempFile("uploaded_backup_", ".safe"))?.delete()

            // use closes the input even if the copy throws; the target file is read back from the
            // reference.
            part.streamProvider().use { input ->
                tempSecureFile.get()?.let { file -> FileOutputStream(file).use { output -> input.copyTo(output) } }
            }
        }
        // Every part is disposed, file or not, once its stream has been copied and closed.
        part.dispose()
    }
}

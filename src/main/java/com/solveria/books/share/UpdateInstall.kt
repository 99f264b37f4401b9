package com.solveria.books.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest

/**
 * Hand a downloaded APK to the system installer.
 */
object UpdateInstall {

    /** The FileProvider authority. */
    private const val AUTHORITY = "com.solveria.books.fileprovider"

    /**
     * Verify [apk] against [expectedSha256] before handing it to the installer,
     * so a tampered or truncated download is rejected here rather than installed.
     * A blank [expectedSha256] skips the check.
     */
    fun installVerified(context: Context, apk: ByteArray, expectedSha256: String) {
        if (expectedSha256.isNotBlank()) {
            val actual = MessageDigest.getInstance("SHA-256").digest(apk)
                .joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
            if (!actual.equals(expectedSha256, ignoreCase = true)) {
                throw IllegalStateException("The download did not match the server's checksum.")
            }
        }
        val dir = File(context.cacheDir, "apk").apply { mkdirs() }
        val file = File(dir, "solveria-books.apk").apply { writeBytes(apk) }
        val uri: Uri = FileProvider.getUriForFile(context, AUTHORITY, file)
        val view = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(view)
    }
}

package com.solveria.books.share

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Send a file or a text through the system share sheet.
 *
 * The file is handed to the share sheet and the chosen app attaches it; the
 * app has no WhatsApp-specific integration. The chooser title branches on
 * [isWhatsAppInstalled]: "Send on WhatsApp" when a WhatsApp variant is
 * present, otherwise a generic share title.
 */
object InvoiceShare {

    /** The FileProvider authority. */
    private const val AUTHORITY = "com.solveria.books.fileprovider"

    /**
     * Open the system share sheet for the PDF [file] with [text]
     * pre-filled. Grants read access via a temporary URI.
     */
    fun sharePdf(context: Context, file: File, text: String) =
        shareFile(context, file, text, "application/pdf", "Invoice PDF")

    /** Share [file] with an explicit MIME [mime] (a PDF, a CSV, …). */
    fun shareFile(context: Context, file: File, text: String, mime: String, label: String) {
        val uri: Uri = FileProvider.getUriForFile(context, AUTHORITY, file)
        // Named so chooser lists show the label, not the provider URI.
        val clip = ClipData.newUri(context.contentResolver, label, uri)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mime
            clipData = clip                 // mirror the title into the chooser
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, text)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(
            send,
            if (isWhatsAppInstalled(context)) "Send on WhatsApp" else "Share file"
        ).apply { addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        context.startActivity(chooser)
    }

    /** Share plain text — no attachment. */
    fun shareText(context: Context, text: String) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        context.startActivity(
            Intent.createChooser(
                send,
                if (isWhatsAppInstalled(context)) "Send on WhatsApp" else "Share message"
            )
        )
    }

    /** True if any known WhatsApp variant is installed (so we can label the sheet). */
    private fun isWhatsAppInstalled(ctx: Context): Boolean =
        listOf("com.whatsapp", "com.whatsapp.w4b", "com.gbwhatsapp").any { pkg ->
            try {
                ctx.packageManager.getPackageInfo(pkg, 0); true
            } catch (e: Exception) {
                false
            }
        }
}

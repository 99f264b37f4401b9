package com.solveria.books.print

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.solveria.books.share.InvoiceShare
import java.io.File

/**
 * Returns a trigger that renders the document at `path` to a PDF and hands it
 * to [InvoiceShare.sharePdf] with the text built by [message]. A failed render
 * is shown in an alert.
 */
@Composable
fun rememberPrintShare(
    token: String?,
    companyId: Int,
    message: (PrintJob, File) -> String = { job, _ -> job.name + "\n" + WebPrint.origin + "/" + job.path },
): (name: String, path: String) -> Unit {
    val context = LocalContext.current
    var job by remember { mutableStateOf<PrintJob?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    error?.let {
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = { TextButton(onClick = { error = null }) { Text("OK") } },
            title = { Text("Couldn't share") },
            text = { Text(it) },
        )
    }
    // Keyed on context and message so the callback is rebuilt only when either changes.
    WebPrintJob(job, token, companyId, onResult = remember(context, message) {
        { result ->
            val file = result.getOrNull()
            // Keep the finished job before clearing it, since message needs it after job is reset.
            val done = job
            job = null
            if (file != null && done != null) {
                InvoiceShare.sharePdf(context, file, message(done, file))
            } else {
                // A failure without a message, or a result with no pending job, gets the fixed
                // fallback text.
                error = result.exceptionOrNull()?.message ?: "The document could not be printed."
            }
        }
    })
    return remember { { name, path -> job = PrintJob(name, path) } }
}

/** Turns an ISO `yyyy-mm-dd` date into `dd-mm-yyyy`; anything else comes back unchanged. */
fun dmy(iso: String): String {
    val parts = iso.trim().split("-")
    // Only the year and day lengths are checked, so a month part of any length passes.
    return if (parts.size == 3 && parts[0].length == 4 && parts[2].length == 2) {
        parts[2] + "-" + parts[1] + "-" + parts[0]
    } else {
        iso
    }
}

package com.solveria.books.share

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.solveria.books.api.ExportFile
import com.solveria.books.ui.AppViewModel
import java.io.File

/**
 * Fetch an export from the backend and hand it to the Android share sheet.
 * Failures are shown in a dialog; a second request is ignored while one is running.
 */
@Composable
fun rememberExportShare(
    vm: AppViewModel,
    /** The caption text sent along, given the exported file (defaults to its title, or its name, plus an export note). */
    describe: (ExportFile) -> String = { "${it.title.ifBlank { it.name }}\n(Solveria Books export)" },
): (datasetKey: String, format: String, fromIso: String, toIso: String, params: Map<String, String>) -> Unit {
    val ctx = LocalContext.current
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    error?.let { m -> AlertDialog(onDismissRequest = { error = null }, confirmButton = { TextButton({ error = null }) { Text("OK") } }, title = { Text("Export failed") }, text = { Text(m) }) }
    return { datasetKey, format, fromIso, toIso, params ->
        if (!busy) {
            busy = true
            vm.exportFile(datasetKey, format, fromIso, toIso, params) { result ->
                busy = false
                result.fold(
                    onSuccess = { file ->
                        shareExported(ctx, file, describe(file), onError = { error = it })
                    },
                    onFailure = { error = it.message ?: "The file could not be exported." },
                )
            }
        }
    }
}

/** Write the bytes to the app cache and open the system share sheet. */
fun shareExported(context: Context, file: ExportFile, text: String, onError: (String) -> Unit) {
    try {
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        val safeName = file.name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val out = File(dir, safeName)
        if (out.exists()) out.delete()
        out.writeBytes(file.bytes)
        val mime = if (file.name.endsWith(".xlsx", ignoreCase = true))
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" else "text/csv"
        InvoiceShare.shareFile(context, out, text, mime, file.name)
    } catch (e: Exception) {
        onError(e.message ?: "The file could not be saved.")
    }
}

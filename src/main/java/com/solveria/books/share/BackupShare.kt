/*
 * Provides a composable that returns a click handler for exporting a backup: the handler asks the
 * view model for the backup file and passes it to shareExported with a caption. A remembered error
 * string drives an alert dialog, and a remembered loading flag ignores clicks until the view
 * model's callback has run. onLoading is told when the request starts and again when it ends.
 */
package com.solveria.books.share

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.solveria.books.ui.AppViewModel

/**
 * Fetches a backup file through the view model and opens the system share sheet for it.
 * A download or share failure surfaces as an error dialog rather than a silent no-op.
 */
@Composable
fun rememberBackupShare(vm: AppViewModel, onLoading: (Boolean) -> Unit = {}): () -> Unit {
    val context = LocalContext.current
    // Non-null means the dialog is showing; dismissing it or pressing OK sets it back to null.
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    error?.let {
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = { TextButton(onClick = { error = null }) { Text("OK") } },
            title = { Text("Backup failed") },
            text = { Text(it) },
        )
    }
    // The handler is rebuilt when vm, context or onLoading changes; the loading and error values
    // keep their state across that.
    return remember(vm, context, onLoading) {
        {
            if (!loading) {
                loading = true
                onLoading(true)
                // The flag is cleared at the start of the callback, so a failed download also lets
                // the next click through.
                vm.backupFile { r ->
                    loading = false
                    onLoading(false)
                    // On success the caption is the file name, or "backup.json" when the name is
                    // blank, plus a fixed second line.
                    r.fold(
                        { file ->
                            shareExported(
                                context, file,
                                "${file.name.ifBlank { "backup.json" }}\n(SOLVERIA Books backup)",
                            ) { error = it }
                        },
                        { error = it.message ?: "The backup could not be downloaded." },
                    )
                }
            }
        }
    }
}

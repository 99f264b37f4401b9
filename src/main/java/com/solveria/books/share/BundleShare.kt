/*
 * Provides a composable that returns a handler taking invoice ids and from/to values; it asks the
 * view model to build one message from them and shares its text through InvoiceShare.shareText.
 * Calls made while a request is pending are dropped, and any failure is kept as an error string
 * that shows an alert dialog until it is dismissed.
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
 * Has the view model compose one message for the given invoice ids, then opens the system
 * share sheet prefilled with it. Failures surface as an error dialog.
 */
@Composable
fun rememberBundleShare(vm: AppViewModel): (ids: List<Int>, from: String, to: String) -> Unit {
    val context = LocalContext.current
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    error?.let { msg ->
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = { TextButton(onClick = { error = null }) { Text("OK") } },
            title = { Text("Message failed") },
            text = { Text(msg) },
        )
    }
    // The handler is keyed only on vm and context, so it is rebuilt when either changes.
    return remember(vm, context) {
        { ids, from, to ->
            if (!loading) {
                loading = true
                // Loading is cleared first in the callback, so a new request is possible whether
                // building the message succeeded or failed.
                vm.bundleMessage(ids, from, to) { r ->
                    loading = false
                    r.fold(
                        { msg ->
                            try { InvoiceShare.shareText(context, msg.text) }
                            catch (t: Exception) { error = t.message ?: "The message could not be sent." }
                        },
                        { t -> error = t.message ?: "The message could not be made." },
                    )
                }
            }
        }
    }
}

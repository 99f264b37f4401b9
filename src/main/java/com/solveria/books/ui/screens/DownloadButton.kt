/*
 * Renders the button that runs an update: it sets the shared updating flag, then in updateScope
 * fetches the APK bytes and passes them with the published SHA-256 to UpdateInstall, both on the
 * IO dispatcher. Either outcome resets updating and clears the available update; success writes
 * updateLine, failure writes updateError.
 */
package com.solveria.books.ui.screens

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.solveria.books.api.AppUpdate
import com.solveria.books.share.UpdateInstall
import com.solveria.books.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs the update download/verify/install flow. */
@Composable
internal fun DownloadButton(
    updateScope: CoroutineScope,
    vm: AppViewModel,
    upd: AppUpdate,
    context: Context,
    updating: MutableState<Boolean>,
    available: MutableState<AppUpdate?>,
    updateLine: MutableState<String?>,
    updateError: MutableState<String?>,
) {
    TextButton({
        // Set before launching, so the button is disabled and relabelled while the coroutine runs.
        updating.value = true
        updateScope.launch {
            // Exceptions from download or install become a failure Result, so the following also
            // resets updating on every path.
            runCatching {
                val apk = withContext(Dispatchers.IO) { vm.api.apkBytes(upd.apkUrl) }
                withContext(Dispatchers.IO) {
                    // Installs the downloaded bytes, checked against the published digest.
                    UpdateInstall.installVerified(context, apk, upd.sha256)
                }
            }.also { updating.value = false }
                .onSuccess {
                    available.value = null
                    updateLine.value = "Downloaded — finish the install on the next screen."
                }
                .onFailure {
                    available.value = null
                    updateError.value = "Download failed — ${it.message ?: "try again."}"
                }
        }
    }, enabled = !updating.value) { Text(if (updating.value) "Downloading…" else "Download and install") }
}

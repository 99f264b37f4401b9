package com.solveria.books.ui

import androidx.lifecycle.viewModelScope
import com.solveria.books.api.ExportFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fetch an export file off the main thread and hand the outcome to [onResult].
 * [extra] carries additional request parameters.
 */
fun AppViewModel.exportFile(
    ds: String,
    format: String,
    from: String,
    to: String,
    extra: Map<String, String>,
    onResult: (Result<ExportFile>) -> Unit,
) {
    viewModelScope.launch {
        val result = runCatching {
            withContext(Dispatchers.IO) { api.exportBytes(ds, format, from, to, extra) }
        }
        // onResult runs on the main thread with either the file or the caught Throwable.
        onResult(result)
    }
}

internal suspend fun exportFile(
    onResult: (Result<ExportFile>) -> Unit,
    model: AppViewModel,
    ds: String,
    format: String,
    from: String,
    to: String,
    extra: Map<String, String>
) {
    // Any failure, including cancellation, reaches onResult as a failed Result instead of being
    // thrown.
    onResult(
        runCatching {
            withContext(Dispatchers.IO) {
                exportFileResult(model, ds, format, from, to, extra)
            }
        }
    )
}

/** The export file as the server builds it. */
private fun exportFileResult(
    model: AppViewModel,
    ds: String,
    format: String,
    from: String,
    to: String,
    extra: Map<String, String>
): ExportFile = model.api.exportFile(ds, format, from, to, extra)

package com.solveria.books.ui

import com.solveria.books.api.ExportFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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

package com.solveria.books.ui

import androidx.lifecycle.viewModelScope
import com.solveria.books.api.ExportFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Fetches the backup file off the main thread and hands the outcome to [onResult].
fun AppViewModel.backupFile(onResult: (Result<ExportFile>) -> Unit) {
    // viewModelScope runs on the main thread, so onResult is called there once the IO work
    // returns, whether it succeeded or threw.
    viewModelScope.launch {
        // runCatching catches any Throwable from backupBytes, so a failure reaches onResult as a
        // failed Result rather than escaping the coroutine.
        val result = runCatching { withContext(Dispatchers.IO) { api.backupBytes() } }
        onResult(result)
    }
}

package com.solveria.books.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Run [block] off the main thread and report the outcome to [onResult]: null on success, the
 * error's message on failure. The result of [block] is discarded.
 */
internal fun AppViewModel.mutate(
    block: () -> Any?,
    onResult: (String?) -> Unit,
) {
    viewModelScope.launch {
        try {
            // The block runs on IO, but onResult runs back on the view model's main scope, so it
            // may update UI state.
            withContext(Dispatchers.IO) { block() }
            onResult(null)
        } catch (e: Exception) {
            // An exception without a message still reports non-null text, so callers always see it
            // as a failure.
            onResult(e.message ?: "That did not work.")
        }
    }
}

package com.solveria.books.ui

import androidx.lifecycle.viewModelScope
import com.solveria.books.api.BundleText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fetch the bundle text for [ids] between [from] and [to] off the main thread and
 * hand the outcome to [onResult].
 */
fun AppViewModel.bundleMessage(
    ids: List<Int>,
    from: String,
    to: String,
    onResult: (Result<BundleText>) -> Unit,
) {
    viewModelScope.launch {
        // Any Throwable from bundleText becomes a failed Result, and onResult is then called on
        // the main thread.
        val result = runCatching { withContext(Dispatchers.IO) { api.bundleText(ids, from, to) } }
        onResult(result)
    }
}

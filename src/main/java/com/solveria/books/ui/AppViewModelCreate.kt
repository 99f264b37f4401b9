package com.solveria.books.ui

import androidx.lifecycle.viewModelScope
import com.solveria.books.api.CreatedVoucher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Run a create call off the main thread. Lands on the caller via `onResult`: the new
// voucher's id on success, or an error string the caller shows.
fun AppViewModel.create(
    onResult: (newId: Int?, error: String?) -> Unit,
    block: () -> CreatedVoucher,
) {
    // On success the error is null; on failure newId is null and the error is set.
    viewModelScope.launch {
        try {
            // block runs on the IO dispatcher, so it may block on network or disk but must not
            // touch views.
            val saved = withContext(Dispatchers.IO) { block() }
            onResult(saved.id, null)
        } catch (e: Exception) {
            // An exception with a null message falls back to this text, so a failure always
            // reports a non-null error.
            onResult(null, e.message ?: "Could not save that voucher.")
        }
    }
}

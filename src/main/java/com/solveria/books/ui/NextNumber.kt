package com.solveria.books.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Fetch the next number for [type] from the server and hand it to [onResult]; null on failure. */
fun AppViewModel.nextNumber(
    type: String,
    onResult: (String?) -> Unit,
) {
    viewModelScope.launch {
        try {
            // Any failure, whether network or parsing, reaches onResult as null, so callers cannot
            // tell the causes apart.
            val number = withContext(Dispatchers.IO) { api.nextNumber(type).number }
            onResult(number)
        } catch (_: Exception) {
            onResult(null)
        }
    }
}

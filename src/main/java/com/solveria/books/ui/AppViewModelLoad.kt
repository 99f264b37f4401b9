/*
 * Moves a state flow through loading, then data or error, running the blocking work on the IO
 * dispatcher.
 */
package com.solveria.books.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

internal suspend fun <T> load(
    target: MutableStateFlow<UiState<T>>,
    current: UiState<T>,
    block: () -> T
) {
    target.value = UiState(loading = true, data = current.data)
    try {
        target.value = UiState(
            data = withContext(Dispatchers.IO) { block() }
        )
    } catch (exception: Exception) {
        // A failure falls back to the state passed in, which keeps its data and gains the error
        // message.
        target.value = current.copy(
            loading = false,
            error = exception.message ?: "Something went wrong."
        )
    }
}

/*
 * Loads one register into a map of states keyed by kind, moving it through loading, then data or
 * error, the same way the generic loader does.
 */
package com.solveria.books.ui

import com.solveria.books.api.RegisterResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadRegister(
    current: UiState<RegisterResponse>,
    model: AppViewModel,
    kind: String,
    from: String,
    to: String
) {
    fun put(state: UiState<RegisterResponse>) {
        // Replaces the whole map with a copy that holds the new entry, so observers of the flow
        // see a change and other kinds keep their states.
        model._registers.value = model._registers.value + (kind to state)
    }

    put(UiState(loading = true, data = current.data))
    try {
        put(
            UiState(
                data = withContext(Dispatchers.IO) {
                    model.api.register(kind = kind, from = from, to = to)
                }
            )
        )
    } catch (exception: Exception) {
        put(
            current.copy(
                loading = false,
                error = exception.message ?: "Something went wrong."
            )
        )
    }
}

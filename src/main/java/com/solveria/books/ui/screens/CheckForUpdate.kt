package com.solveria.books.ui.screens

import androidx.compose.runtime.MutableState
import com.solveria.books.api.AppUpdate
import com.solveria.books.ui.AppViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fetches the published "latest" release and decides what to show:
// a newer version → the offer to install; the current release → "you're up to date";
// nothing published yet → saying so. The installed build is version 1.5 / code 6.
internal suspend fun checkForUpdate(
    model: AppViewModel,
    checking: MutableState<Boolean>,
    updateError: MutableState<String?>,
    updateLine: MutableState<String?>,
    available: MutableState<AppUpdate?>,
) {
    // The fetch runs on the IO dispatcher, and anything it throws lands in onFailure; only a
    // cancellation propagates from there.
    runCatching { withContext(Dispatchers.IO) { model.fetchUpdate() } }
        .onSuccess { latest ->
            checking.value = false
            when {
                // This is checked first, so a release with a blank URL is never offered even when
                // its code exceeds 6.
                latest.versionCode <= 0 || latest.apkUrl.isBlank() ->
                    updateLine.value = "No update has been published yet."
                // The installed build is 1.5 / code 6 — anything newer should be offered.
                latest.versionCode > 6 -> available.value = latest
                else -> updateLine.value = "You're up to date — 1.5 is the latest."
            }
        }
        .onFailure {
            // A cancelled caller (the screen left) is no server error: the cancellation goes on.
            if (it is CancellationException) throw it
            checking.value = false
            // A null exception message falls back to "try again."
            updateError.value = "Couldn't reach the server — ${it.message ?: "try again."}"
        }
}

package com.solveria.books.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.solveria.books.widget.WidgetStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Log out and clear the widget cache, so the home-screen widget keeps no data after sign-out. */
fun AppViewModel.signOut() {
    viewModelScope.launch {
        // Both steps run on IO, off the main thread, and the cache is cleared once logout returns;
        // a failed logout (e.g. offline) doesn't keep it.
        withContext(Dispatchers.IO) {
            runCatching { api.logout() }
            WidgetStore.clear(getApplication<Application>())
        }
    }
}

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
        // Both steps run on IO, off the main thread, and the cache is cleared only after logout
        // returns.
        withContext(Dispatchers.IO) {
            api.logout()
            WidgetStore.clear(getApplication<Application>())
        }
    }
}

package com.solveria.books.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.solveria.books.widget.WidgetStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ---- Settings ----

/** Turn the biometric lock on or off. The setting is mirrored into the widget store, so the
 *  home-screen widget follows it. */
fun AppViewModel.setBiometricLock(enabled: Boolean) {
    // The in-memory flag changes at once, and the widget store is written later, off the main
    // thread.
    session.biometricLock = enabled
    viewModelScope.launch {
        withContext(Dispatchers.IO) { WidgetStore.setLocked(getApplication<Application>(), enabled) }
    }
}

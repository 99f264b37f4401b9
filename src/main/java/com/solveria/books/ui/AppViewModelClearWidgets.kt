package com.solveria.books.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.solveria.books.widget.WidgetStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Clears the stored widget data off the main thread.
fun AppViewModel.clearWidgets() {
    // No callback, so callers get no signal when the clear finishes or fails.
    viewModelScope.launch {
        withContext(Dispatchers.IO) {
            // This uses the Application context, so the clear does not hold on to any screen.
            WidgetStore.clear(getApplication<Application>())
        }
    }
}

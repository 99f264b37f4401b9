package com.solveria.books.ui

import androidx.lifecycle.viewModelScope
import com.solveria.books.api.CompanyCreated
import com.solveria.books.api.CompanyProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Run a create-company call off the main thread and report the outcome to [onResult]. */
fun AppViewModel.createCompany(profile: CompanyProfile, onResult: (Result<CompanyCreated>) -> Unit) {
    viewModelScope.launch {
        try {
            // Only Exception subtypes become a failed Result; an Error propagates out of the
            // coroutine.
            val made = withContext(Dispatchers.IO) { api.createCompany(profile) }
            onResult(Result.success(made))
        } catch (e: Exception) {
            onResult(Result.failure(e))
        }
    }
}

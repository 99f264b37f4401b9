package com.solveria.books.ui

import androidx.lifecycle.viewModelScope
import com.solveria.books.api.CreatedVoucher
import com.solveria.books.api.EditVoucherRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Run an edit call off the main thread and report the outcome to [onResult]. */
fun AppViewModel.editVoucher(request: EditVoucherRequest, onResult: (Result<CreatedVoucher>) -> Unit) {
    viewModelScope.launch {
        try {
            // As in createCompany, only Exception subtypes are reported as a failure.
            onResult(Result.success(withContext(Dispatchers.IO) { api.editVoucher(request) }))
        } catch (e: Exception) {
            onResult(Result.failure(e))
        }
    }
}

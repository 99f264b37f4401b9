package com.solveria.books.ui

import com.solveria.books.api.PayrollBookedResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ---- Payroll ----

suspend fun AppViewModel.payrollBookResult(
    month: String,
    staff: List<Int>,
    payDate: String,
    payFrom: Int,
    dedLedger: Int,
): PayrollBookedResponse? =
    withContext(Dispatchers.IO) { api.payrollBook(month, staff, payDate, payFrom, dedLedger) }

/*
 * Wraps a payroll row save as a no-argument function object, so it can be passed wherever a `() ->
 * Unit` callback is expected.
 */
package com.solveria.books.ui.screens

import androidx.compose.runtime.MutableState

import com.solveria.books.api.PayrollRoster
import com.solveria.books.api.PayrollRow
import com.solveria.books.ui.AppViewModel

internal class PayrollRowSave(
    private val vm: AppViewModel,
    private val row: PayrollRow,
    private val roster: PayrollRoster,
    private val attDraft: MutableState<Map<Int, String>>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
) : () -> Unit {
    /**
     * Each call forwards the same captured row, roster and the caller's own MutableState holders
     * to payrollRowAction.
     */
    override fun invoke() = payrollRowAction(vm, row, roster, attDraft, busy, error)
}

/*
 * Click handler that calls onOpenVoucher with the voucher id of its captured row.
 */
package com.solveria.books.ui.screens

import com.solveria.books.api.StatementRow

private class LsVoucherClick(
    private val onOpenVoucher: (Int) -> Unit,
    private val row: StatementRow,
) : () -> Unit {
    override fun invoke() {
        onOpenVoucher(row.voucherId)
    }
}

/*
 * Lazy-list item that calls Line with the fixed labels "Ledger", "Group", "Debit" and "Credit",
 * and true.
 */
package com.solveria.books.ui.screens

import androidx.compose.runtime.Composable

@Composable
private fun androidx.compose.foundation.lazy.LazyItemScope.LedgerLineItem() {
    Line("Ledger", "Group", listOf("Debit", "Credit"), true)
}

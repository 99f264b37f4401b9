package com.solveria.books.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.EventNote
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.solveria.books.api.DayBookResponse
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.EmptyView
import com.solveria.books.ui.ErrorView
import com.solveria.books.ui.LoadingView
import com.solveria.books.ui.UiState
import com.solveria.books.ui.rowMoney

/** The day book's refreshable body: spinner, error with retry, empty note, or the voucher list. */
@Composable
internal fun BoxScope.DayBookBodyContent(
    body: Modifier,
    vm: AppViewModel,
    onOpenVoucher: (Int) -> Unit,
    dayBook: State<UiState<DayBookResponse>>,
) {
    val state = dayBook.value
    // The spinner shows only before any data has arrived. A reload that already has rows falls
    // through, so the old list (or an error) stays on screen while loading.
    if (state.loading && state.data == null) {
        LoadingView(body)
    } else if (state.error != null) {
        // An error outranks data, so rows loaded earlier are hidden while an error is set.
        // Retrying forces a fresh load of the day book.
        ErrorView(state.error, body) { vm.loadDayBook(true) }
    } else {
        // Missing data counts as an empty list and leads to the empty view, not an error.
        val rows = state.data?.rows.orEmpty()
        if (rows.isEmpty()) {
            EmptyView(
                "Nothing in this period",
                "No vouchers were passed on the dates shown above.",
                body,
                Icons.AutoMirrored.Rounded.EventNote,
            )
        } else {
            LazyColumn(body) {
                items(rows, key = { it.id }) { row ->
                    // The party is the headline, the voucher type is the supporting text and the
                    // amount is trailing. A tap always opens the row's own id.
                    ListItem(
                        headlineContent = { Text(row.party) },
                        modifier = Modifier.clickable { onOpenVoucher(row.id) },
                        supportingContent = { Text(row.vtype) },
                        trailingContent = { Text(rowMoney(row.debit, row.credit)) },
                    )
                    // A divider follows every row, including the last.
                    HorizontalDivider()
                }
            }
        }
    }
}

/*
 * Chooses what fills the quotations screen body: a loading view, an error with retry, an empty
 * message, or a list of cards. Rows already held take precedence over loading and error, so a
 * refresh that is running or has failed keeps showing the last rows. Tapping a card writes its id
 * into detailId, which the convert button reads.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solveria.books.api.QuotationRow
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.EmptyView
import com.solveria.books.ui.ErrorView
import com.solveria.books.ui.LoadingView
import com.solveria.books.ui.UiState

@Composable
internal fun BoxScope.QuotationsScreenBoxContent(
    rows: List<QuotationRow>?,
    body: Modifier,
    vm: AppViewModel,
    listState: State<UiState<List<QuotationRow>>>,
    detailId: MutableState<Int?>,
) {
    when {
        listState.value.loading && rows == null ->
            LoadingView(body)
        listState.value.error != null && rows == null ->
            ErrorView(listState.value.error ?: "", body, { vm.loadQuotations(true) })
        // Reached with null rows only when neither loading nor an error is set, and with an empty
        // list whatever the state.
        rows.isNullOrEmpty() ->
            EmptyView(
                "No quotations yet",
                "Quotes written here stay on the book until you turn one into an invoice.",
                body,
                Icons.Rounded.Description,
            )
        else ->
            LazyColumn(body) {
                // Keying by id keeps each card's composition tied to its quotation when the list
                // reorders or refreshes.
                items(rows, key = { it.id }) { q ->
                    Card(Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 6.dp)) {
                        QuotationRowCardContent({ detailId.value = q.id }, q.number, q.effectiveDate, q.notes, q.formattedTotal, q.totalAmount)
                    }
                }
            }
    }
}

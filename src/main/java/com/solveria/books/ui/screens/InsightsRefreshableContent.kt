/*
 * Chooses which view fills the insights box, checking load state and data in a fixed order.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.TrendingUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.solveria.books.api.Insights
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.EmptyView
import com.solveria.books.ui.ErrorView
import com.solveria.books.ui.LoadingView
import com.solveria.books.ui.UiState

private class InsightsRefreshableContent(
    private val data: Insights?,
    private val body: Modifier,
    private val vm: AppViewModel,
    private val onOpenVoucher: (Int) -> Unit,
    private val state: State<UiState<Insights>>,
) {
    @Composable
    operator fun BoxScope.invoke() {
        when {
            // The spinner shows only on a first load; when reloading with data present, the checks
            // fall through and the body stays shown.
            state.value.loading && data == null -> LoadingView(body)
            // An error outranks held data; retry calls loadInsights(true).
            state.value.error != null -> ErrorView(state.value.error ?: "", body) { vm.loadInsights(true) }
            // Reached only once loading has ended without error and no data arrived.
            data == null -> EmptyView("Nothing to show yet", "Insights are worked out from the vouchers in these books - enter a few and they appear here.", body, Icons.AutoMirrored.Rounded.TrendingUp)
            else -> InsightsBody(data, onOpenVoucher)
        }
    }
}

/*
 * Renders the body of a register screen inside a Box, choosing between a loading view, an error
 * view with retry, and the loaded content. When the content is loaded, it shows a horizontally
 * scrolling row of range chips, a summary card titled with the count, and then either an empty
 * view or a lazy list of row cards. Each row card reports its id through onOpenVoucher.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.EmptyView
import com.solveria.books.ui.ErrorView
import com.solveria.books.ui.LoadingView
import com.solveria.books.ui.QuickRange
import com.solveria.books.ui.RangeChip
import com.solveria.books.ui.SectionCard
import com.solveria.books.api.RegisterResponse
import com.solveria.books.ui.UiState

/**
 * Selecting a chip only writes its key into rangeKey, and nothing here reloads the data.
 */
@Composable
internal fun BoxScope.RegisterBoxContent(
    data: RegisterResponse?,
    state: UiState<RegisterResponse>,
    body: Modifier,
    vm: AppViewModel,
    kind: String,
    range: QuickRange,
    onOpenVoucher: (Int) -> Unit,
    ranges: List<QuickRange>,
    rangeKey: MutableState<String>,
) {
                // Loaded data takes priority over both loading and error, so a refresh or a
                // failure that happens after a successful load keeps the old rows on screen.
                if (data == null && state.loading) {
                    LoadingView(body)
                } else if (state.error != null && data == null) {
                    // Retry reloads using the current kind and the from and to bounds of range.
                    ErrorView(state.error ?: "", body) { vm.loadRegister(kind, range.from, range.to, true) }
                } else if (data == null) {
                    // If there is no data, no loading and no error, the loading view is still
                    // shown, so the body is never blank.
                    LoadingView(body)
                } else {
                    Column(body) {
                        // Range selector
                        Row(
                            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                                .padding(horizontal = 16.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) { ranges.forEach { r -> RangeChip(r.label, r.key == rangeKey.value) { rangeKey.value = r.key } } }
                        SectionCard(title = countLabel(kind, data.count), content = { registerSectionContent(kind, data) })
                        Spacer(Modifier.height(10.dp))
                        val rows = data.rows
                        if (rows.isEmpty()) {
                            // emptyFor returns a title and subtitle pair chosen by kind.
                            val (t, s) = emptyFor(kind)
                            EmptyView(t, s, icon = emptyIcon(kind))
                        } else LazyColumn(Modifier.fillMaxSize()) {
                            // The keys are row ids, so duplicate ids within rows would make
                            // LazyColumn throw.
                            items(count = rows.size, key = { rows[it].id }) { idx ->
                                val r = rows[idx]
                                RegisterRowCard(kind, r) { onOpenVoucher(r.id) }
                                // A divider follows every row, including the last one.
                                HorizontalDivider(Modifier.padding(horizontal = 16.dp))
                            }
                        }
                    }
                }
}

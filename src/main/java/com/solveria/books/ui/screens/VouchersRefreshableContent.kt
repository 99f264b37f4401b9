/*
 * Renders the body of a vouchers screen inside a refreshable box, choosing between a loading view,
 * an error view with retry, or a layout of filter chips above the voucher list. The caller builds
 * the class with the current screen state and calls it as a composable through invoke. The tab,
 * date-range and status chips write their selection into MutableState holders that the caller
 * owns, so choices survive recomposition and the caller can react to them. The picked and picking
 * holders are passed to each row, which share them.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solveria.books.api.VoucherList
import com.solveria.books.api.VoucherRow
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.EmptyView
import com.solveria.books.ui.ErrorView
import com.solveria.books.ui.LoadingView
import com.solveria.books.ui.QuickRange
import com.solveria.books.ui.RangeChip
import com.solveria.books.ui.UiState

// Content of the vouchers screen's refreshable box: loading, error, filters and the voucher list.
internal class VouchersRefreshableContent(
    private val body: Modifier,
    private val vm: AppViewModel,
    private val typeCode: String,
    private val range: QuickRange,
    private val status: String,
    private val state: State<UiState<VoucherList>>,
    private val canPick: Boolean,
    private val rows: List<VoucherRow>,
    private val typeName: String,
    private val onOpenVoucher: (Int) -> Unit,
    private val tab: MutableState<Int>,
    private val ranges: List<QuickRange>,
    private val rangeKey: MutableState<String>,
    private val statusKey: MutableState<String>,
    private val picked: MutableState<Set<Int>>,
    private val picking: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        // The spinner shows only when nothing has loaded yet; a reload over existing data, with no
        // error, keeps the old rows on screen.
        if (state.value.loading && state.value.data == null) LoadingView(body)
        else if (state.value.error != null) ErrorView(
            state.value.error ?: "",
            body
        ) {
            // Retry reloads with the type, range and status this object was built with, not with
            // the chip keys.
            vm.loadVouchers(
                typeCode,
                range.from,
                range.to,
                status,
                true
            )
        }
        else {
            // Tabs, range chips, optional status chips and the list are stacked in this order.
            Column(modifier = body) {
                // The selected tab index is read from the shared tab holder, which
                // VouchersTabsContent also receives so it can change the selection.
                ScrollableTabRow(
                    selectedTabIndex = tab.value
                ) { VouchersTabsContent(tab) }

                Row(
                    modifier = Modifier.fillMaxWidth()
                        .horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) { ranges.forEach { r -> RangeChip(r.label, r.key == rangeKey.value) { rangeKey.value = r.key } } }

                // The status filter row appears only when canPick is true.
                if (canPick) {
                    Row(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "Status",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium
                        )
                        // STATUS_CHIPS entries are destructured into a label and a key, and each
                        // key is compared with statusKey for highlighting.
                        STATUS_CHIPS.forEach { (label, key) ->
                            RangeChip(label, key == statusKey.value) { statusKey.value = key }
                        }
                    }
                }

                if (rows.isEmpty()) {
                    // Status is checked before type, so statusKey "unpaid" gives "No unpaid
                    // invoices" whatever typeCode holds; only with another status does an empty
                    // typeCode give the register-wide message.
                    val msg = when {
                        statusKey.value == "unpaid" -> "No unpaid invoices" to "Nothing is owed in this period — widen the dates or switch Status to All."
                        statusKey.value == "paid" -> "No paid invoices" to "Nothing has been settled in this period — widen the dates or switch Status to All."
                        typeCode.isEmpty() -> "No vouchers yet" to "Nothing has been recorded in this register yet."
                        else -> "No vouchers yet" to "No ${typeName.lowercase()} vouchers have been recorded yet."
                    }
                    EmptyView(
                        msg.first,
                        msg.second,
                        icon = Icons.AutoMirrored.Rounded.ReceiptLong
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // Items are keyed by row id so Compose keeps each item's state with the
                        // same voucher when the list changes, and LazyColumn requires those ids to
                        // be unique within rows.
                        items(rows.size, key = { rows[it].id }) { index ->
                            VoucherRowItem(
                                rows,
                                onOpenVoucher,
                                picked,
                                picking
                            )(this, index)
                        }
                    }
                }
            }
        }
    }
}

package com.solveria.books.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.EventNote
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import com.solveria.books.api.DayBookResponse
import com.solveria.books.api.VoucherRow
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.EmptyView
import com.solveria.books.ui.ErrorView
import com.solveria.books.ui.LoadingView
import com.solveria.books.ui.UiState

internal class DayBookBodyContent(private val body: Modifier, private val vm: AppViewModel, private val onOpenVoucher: (Int) -> Unit, private val stateDelegate: State<UiState<DayBookResponse>>) :
    (BoxScope, Composer, Int) -> Unit {
    override fun invoke(refreshableScope: BoxScope, composer: Composer, changed: Int) {
        // The mask 17 keeps bits 1 and 16. The body is skipped only when bit 16 is set and bit 1
        // is clear.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Trace start and end are both guarded by the same check, so they pair up only while
            // tracing runs.
            if (isTraceInProgress()) {
                traceEventStart(
                    48926544,
                    changed,
                    -1,
                    "com.solveria.books.ui.screens.DayBookScreen.<anonymous>.<anonymous> (DayBookScreen.kt:111)"
                )
            }
            // The spinner shows only before any data has arrived. A reload that already has rows
            // falls through, so the old list (or an error) stays on screen while loading.
            if (stateDelegate.value.loading && stateDelegate.value.data == null) {
                // Each branch opens its own group and closes it before leaving. Switching between
                // loading, error, empty and list therefore replaces the old branch's remembered
                // values instead of reusing them.
                composer.startReplaceGroup(515321867)
                LoadingView(body, composer, 6, 0)
                composer.endReplaceGroup()
            } else {
                // An error outranks data, so rows loaded earlier are hidden while an error is set.
                if (stateDelegate.value.error != null) {
                    composer.startReplaceGroup(515323809)
                    // The error is read from the state a second time. If that read gives null,
                    // empty text is shown rather than passing null on.
                    var bodyText = stateDelegate.value.error
                    if (bodyText == null) {
                        bodyText = ""
                    }
                    val modifier = body
                    val model = vm
                    composer.startReplaceGroup(515324894)
                    // The retry lambda is kept across recompositions and rebuilt only when the
                    // view model instance changes, so ErrorView sees a stable callback.
                    val invalid = composer.changedInstance(model)
                    var retry = composer.rememberedValue()
                    if (invalid || retry === Composer.Empty) {
                        // Retrying forces a fresh load of the day book
                        retry = { model.loadDayBook(true) }
                        composer.updateRememberedValue(retry)
                    }
                    val onRetry = retry as () -> Unit
                    composer.endReplaceGroup()
                    ErrorView(bodyText, modifier, onRetry, composer, 48, 0)
                    composer.endReplaceGroup()
                } else {
                    composer.startReplaceGroup(-1204600060)
                    val data = stateDelegate.value.data
                    // Missing data and missing rows both count as an empty list and lead to the
                    // empty view, not an error.
                    var rows: List<VoucherRow>? = if (data != null) data.rows else null
                    if (rows == null) {
                        rows = emptyList()
                    }
                    if (rows.isEmpty()) {
                        composer.startReplaceGroup(-1204596154)
                        val eventNote = Icons.AutoMirrored.Rounded.EventNote
                        EmptyView(
                            "Nothing in this period",
                            "No vouchers were passed on the dates shown above.",
                            body,
                            eventNote,
                            composer,
                            438,
                            0
                        )
                        composer.endReplaceGroup()
                    } else {
                        composer.startReplaceGroup(-1204158558)
                        val modifier = body
                        val openVoucher = onOpenVoucher
                        val voucherRows = rows
                        composer.startReplaceGroup(515346815)
                        // changedInstance compares by identity. A new list with equal contents
                        // still rebuilds the content lambda, while the same list mutated in place
                        // does not.
                        val invalid = composer.changedInstance(voucherRows)
                            .or(composer.changed(openVoucher))
                        var listContent = composer.rememberedValue()
                        if (invalid || listContent === Composer.Empty) {
                            listContent = { lazyListScope: LazyListScope ->
                                lazyListScope.items(voucherRows.size, { index -> voucherRows[index].id }, { null }, composableLambdaInstance(
                                    -632812321, true, { itemScope: LazyItemScope, index: Int, itemComposer: Composer, itemChanged: Int ->
                                        sourceInformation(itemComposer, "C152@7074L22:LazyDsl.kt#428nma")
                                        // Dirty bits: 4/2 for the item scope, 32/16 for the index
                                        var dirty = itemChanged
                                        if ((itemChanged and 6) == 0) {
                                            dirty = itemChanged or if (itemComposer.changed(itemScope)) 4 else 2
                                        }
                                        if ((itemChanged and 48) == 0) {
                                            dirty = dirty or if (itemComposer.changed(index)) 32 else 16
                                        }
                                        // The mask 147 keeps bits 1, 2, 16 and 128. The row is
                                        // skipped only at 146: bits 2 and 16 are set, meaning
                                        // scope and index are unchanged, and bit 1 is clear.
                                        if ((dirty and 147) == 146 && itemComposer.skipping) {
                                            itemComposer.skipToGroupEnd()
                                        } else {
                                            if (isTraceInProgress()) {
                                                traceEventStart(
                                                    -632812321,
                                                    dirty,
                                                    -1,
                                                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                                                )
                                            }
                                            // The index is always below voucherRows.size, because
                                            // that size is the item count given to items above.
                                            val row: VoucherRow = voucherRows[index]
                                            itemComposer.startReplaceGroup(1692201251)
                                            itemComposer.startReplaceGroup(-1053710448)
                                            // The click handler captures this row and is rebuilt
                                            // when either the row or the callback changes. A tap
                                            // always opens the row's own id.
                                            val clickInvalid = itemComposer.changed(openVoucher) or itemComposer.changed(row)
                                            var click = itemComposer.rememberedValue()
                                            if (clickInvalid || click === Composer.Empty) {
                                                click = { openVoucher(row.id) }
                                                itemComposer.updateRememberedValue(click)
                                            }
                                            val onClick = click as () -> Unit
                                            itemComposer.endReplaceGroup()
                                            val rowModifier = Modifier.clickable(onClick = onClick)
                                            // The party is the headline, the voucher type is the
                                            // supporting text and the amount is trailing. The
                                            // overline and leading slots stay empty.
                                            ListItem(
                                                rememberComposableLambda(-240012553, true, { slotComposer: Composer, slotChanged: Int ->
                                                    if ((slotChanged and 3) == 2 && slotComposer.skipping) {
                                                        slotComposer.skipToGroupEnd()
                                                    } else {
                                                        Text(row.party, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, slotComposer, 0, 0, 131070)
                                                    }
                                                }, itemComposer, 54),
                                                rowModifier,
                                                null,
                                                rememberComposableLambda(476586746, true, { slotComposer: Composer, slotChanged: Int ->
                                                    if ((slotChanged and 3) == 2 && slotComposer.skipping) {
                                                        slotComposer.skipToGroupEnd()
                                                    } else {
                                                        Text(row.voucherType, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, slotComposer, 0, 0, 131070)
                                                    }
                                                }, itemComposer, 54),
                                                null,
                                                rememberComposableLambda(954319612, true, { slotComposer: Composer, slotChanged: Int ->
                                                    if ((slotChanged and 3) == 2 && slotComposer.skipping) {
                                                        slotComposer.skipToGroupEnd()
                                                    } else {
                                                        // The amount is shown through its plain string form,
                                                        // with no currency or digit grouping.
                                                        Text("${row.amount}", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, slotComposer, 0, 0, 131070)
                                                    }
                                                }, itemComposer, 54),
                                                null,
                                                0f,
                                                0f,
                                                itemComposer,
                                                199686,
                                                468
                                            )
                                            // A divider follows every row, including the last.
                                            HorizontalDivider(null, 0f, 0L, itemComposer, 0, 7)
                                            itemComposer.endReplaceGroup()
                                            if (isTraceInProgress()) {
                                                traceEventEnd()
                                            }
                                        }
                                    }
                                ))
                            }
                            composer.updateRememberedValue(listContent)
                        }
                        composer.endReplaceGroup()
                        LazyColumn(modifier, null, null, false, null, null, null, false, listContent as (LazyListScope) -> Unit, composer, 6, 254)
                        composer.endReplaceGroup()
                    }
                    composer.endReplaceGroup()
                }
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

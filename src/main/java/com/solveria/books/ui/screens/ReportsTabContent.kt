/*
 * Shows the reports area as a scrollable tab row above one report body, chosen by the selected tab
 * index. The index lives in a shared MutableState: ReportsTabsContent receives it and the when
 * block reads it, so changing it swaps the body on recomposition. Each report body gets its
 * current UiState from the matching State holder and a refresh lambda that calls the matching
 * AppViewModel loader. Indices with no case of their own show the ledger statement. It needs a
 * positive ledger id; without one, a prompt sets the shared picking flag instead.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.solveria.books.api.Ageing
import com.solveria.books.api.BalanceSheet
import com.solveria.books.api.LedgerStatement
import com.solveria.books.api.ProfitLoss
import com.solveria.books.api.PurchaseRegister
import com.solveria.books.api.StockSummary
import com.solveria.books.api.TrialBalance
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.UiState

/**
 * The state holders are passed in rather than created here, so their values outlive this object;
 * this class reads tab and ledgerId and only ever writes true into picking.
 */
private class ReportsTabContent(
    private val model: AppViewModel,
    private val tab: MutableState<Int>,
    private val trialBalance: State<UiState<TrialBalance>>,
    private val profitLoss: State<UiState<ProfitLoss>>,
    private val balanceSheet: State<UiState<BalanceSheet>>,
    private val stock: State<UiState<StockSummary>>,
    private val purchases: State<UiState<PurchaseRegister>>,
    private val ageing: State<UiState<Ageing>>,
    private val ledgerId: MutableState<Int>,
    private val picking: MutableState<Boolean>,
    private val ledger: State<UiState<LedgerStatement>>,
    private val onOpenVoucher: (Int) -> Unit,
) {
    @Composable
    internal operator fun invoke(boxScope: BoxScope) {
        Column(
            Modifier.fillMaxSize(),
            Arrangement.Top,
            Alignment.Start,
        ) {
            ScrollableTabRow(selectedTabIndex = tab.value, tabs = {
                ReportsTabsContent(tab)
            })
            when (tab.value) {
                // Each refresh lambda is remembered with model as its key, so the same instance
                // survives recompositions and is rebuilt only when a different view model arrives.
                0 -> Body(state = trialBalance.value, onRefresh = remember(model) {
                    { model.loadTrialBalance() }
                }, content = { TbView(it) })
                1 -> Body(
                    state = profitLoss.value,
                    onRefresh = remember(model) { { model.loadProfitLoss() } },
                    content = { PlView(it) })
                2 -> Body(
                    state = balanceSheet.value,
                    onRefresh = remember(model) { { model.loadBalanceSheet() } },
                    content = { BsView(it) })
                3 -> Body(
                    state = stock.value,
                    onRefresh = remember(model) { { model.loadStockSummary() } },
                    content = { StView(it) })
                // Index 4 has no case of its own, so it goes to the ledger branch, as does any
                // index above 6 or below 0.
                5 -> Body(
                    state = purchases.value,
                    onRefresh = remember(model) { { model.loadPurchaseRegister() } },
                    content = { PrView(it) })
                6 -> Body(
                    state = ageing.value,
                    onRefresh = remember(model) { { model.loadAgeing() } },
                    content = { AgeView(it) })
                // Every other tab shows the ledger statement, once a ledger has been picked
                else -> {
                    // A ledger id of zero or below means none is picked: 0 shows the prompt, while
                    // 12 shows the statement body.
                    if (ledgerId.value <= 0) {
                        Prompt(
                            "Pick a ledger to see its statement.",
                            "Choose ledger",
                            remember { { picking.value = true } }
                        )
                    } else {
                        Body(
                            state = ledger.value,
                            onRefresh = remember(model) { { model.loadStatement(ledgerId.value) } },
                            content = { statement -> ReportsLedgerContent(statement, onOpenVoucher) }
                        )
                    }
                }
            }
        }
    }
}

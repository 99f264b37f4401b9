/*
 * Shows the day book held in vm.dayBook. Loading starts when the screen enters composition, the
 * period the server chose is shown above the list, and pull-to-refresh asks for a forced reload.
 * The list body itself and its loading and empty states are drawn by DayBookBodyContent, which
 * reads the same state.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solveria.books.print.dmy
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.NavButton
import com.solveria.books.ui.Refreshable

/** Every voucher passed in the period the server picks; a row opens its voucher. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DayBookScreen(vm: AppViewModel, onOpenInvoice: (Int) -> Unit, onBack: () -> Unit, onOpenMenu: () -> Unit) {
    // The state is passed as a State object, so DayBookBodyContent reads its current value without
    // this screen recomposing for it.
    val state = vm.dayBook.collectAsState()
    // Runs once each time the screen enters composition; pull-to-refresh below passes true
    // instead.
    LaunchedEffect(Unit) { vm.loadDayBook() }
    Scaffold(
        topBar = { TopAppBar(title = { Text("Day book") }, navigationIcon = { NavButton(onBack, onOpenMenu) }) },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            // The period the server used, which the empty message refers to.
            state.value.data?.takeIf { it.from.isNotBlank() }?.let { d ->
                Text(
                    "${dmy(d.from)}  to  ${dmy(d.to)}",
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            // The pull indicator shows only while reloading data that is already on screen, so the
            // first load does not show it.
            Refreshable(
                refreshing = state.value.loading && state.value.data != null,
                onRefresh = { vm.loadDayBook(true) },
                modifier = Modifier.fillMaxSize(),
            ) { DayBookBodyContent(Modifier.fillMaxSize(), vm, onOpenInvoice, state) }
        }
    }
}

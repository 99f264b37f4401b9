/*
 * Shows a business-insights screen: on entry it asks the view model to load insights, then renders
 * whichever of three states applies (data, spinner or retry button) from the collected insights
 * state. InsightsBody lays out summary cards, a pair of bars per month scaled against the largest
 * monthly figure, and optional lists of top customers, expense groups and recent vouchers. Tapping
 * a recent voucher passes its id to onOpenVoucher. The print action appears only once data exists;
 * it builds a PDF from that data and hands it to the print-share callback.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solveria.books.api.Insights
import com.solveria.books.print.rememberPrintShare
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.Refreshable

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InsightsScreen(vm: AppViewModel, onBack: () -> Unit, onOpenNav: (() -> Unit)? = null, onOpenVoucher: (Int) -> Unit) {
    // Each new insights value recomposes the screen, so the top bar's print action and the body
    // both follow the latest state.
    val state by vm.insights.collectAsState()
    // Keyed on Unit, the load starts once when the screen enters composition rather than on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadInsights(true) }
    val printShare = rememberPrintShare(vm.session.token, vm.session.companyId)
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.BarChart, contentDescription = null); Spacer(Modifier.width(8.dp)); Text("Business Insights")
                    }
                },
                navigationIcon = {
                    if (onOpenNav != null) {
                        // A navigation-drawer callback takes precedence over back, so the two
                        // icons never show together.
                        IconButton(onClick = onOpenNav) { Icon(Icons.Filled.Menu, null) }
                    } else {
                        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                    }
                },
                actions = {
                    state.data?.let { d ->
                        IconButton(onClick = {
                            com.solveria.books.export.Exports.insightsPdf(d)?.let { printShare("insights_report.pdf", it) }
                        }) { Icon(Icons.Filled.Print, "Print") }
                    }
                },
            )
        },
    ) { padding ->
        val modifier = Modifier.fillMaxSize()
        // The local copy lets the smart cast to non-null hold inside the branches below.
        val data = state.data
        // The refresh flag is true only while a reload runs over data already on screen; the first
        // load has no data and shows the centred spinner instead.
        Refreshable(state.loading && state.data != null, { vm.loadInsights(true) }, Modifier.fillMaxSize().padding(padding)) {
            if (data != null) {
                InsightsBody(data, onOpenVoucher)
            } else if (state.loading) {
                Box(modifier, contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else {
                Box(modifier, contentAlignment = Alignment.Center) {
                    TextButton(onClick = { vm.loadInsights(true) }) { Text("Retry") }
                }
            }
        }
    }
}

@Composable
internal fun InsightsBody(d: Insights, onOpenVoucher: (Int) -> Unit) {
    val months = d.months
    // This is the single scale for every bar, taken from the larger of sales and expenses across
    // all months: with months of 500/300 and 200/800 it is 800, so 500 draws at 0.625 of the
    // width.
    val maxV = months.maxOfOrNull { maxOf(it.sales, it.expenses) } ?: 0.0
    // The floor of 1.0 keeps the bar ratios finite when the list is empty or every value is zero;
    // in that case every bar draws empty.
    val maxVal = maxOf(maxV, 1.0)
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The totals are summed here from the monthly points, not read from a separate
                // field. The "%.2f" format follows the device's default locale, so the decimal
                // separator can vary.
                Stat("Sales", "%.2f".format(d.months.sumOf { it.sales }), Modifier.weight(1f))
                Stat("Expenses", "%.2f".format(d.months.sumOf { it.expenses }), Modifier.weight(1f))
            }
        }
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Profit is sales minus expenses summed per month and can be negative.
                Stat("Profit", "%.2f".format(d.months.sumOf { it.sales - it.expenses }), Modifier.weight(1f))
                Stat("Months", d.months.size.toString(), Modifier.weight(1f))
            }
        }
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Stat("Top customers", d.topCustomers.size.toString(), Modifier.weight(1f))
                Stat("Recent vouchers", d.recent.size.toString(), Modifier.weight(1f))
            }
        }
        item { Heading("Monthly") }
        // Month labels serve as lazy-list keys, so they must be unique within the list; Compose
        // rejects duplicate keys.
        items(months.size, key = { months[it].month }) { i ->
            val p = months[i]
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                Text(p.month, style = MaterialTheme.typography.bodyMedium)
                // Sales bars use green and expense bars use red. Both divide by the same maxVal,
                // so their lengths can be compared across all months.
                Bar(p.sales / maxVal, Color(0xFF2E7D32))
                Spacer(Modifier.height(4.dp))
                Bar(p.expenses / maxVal, Color(0xFFC62828))
            }
        }
        // Each optional section, heading included, is omitted when its list is empty.
        if (d.topCustomers.isNotEmpty()) {
            item { Heading("Top customers") }
            items(d.topCustomers.size) { i ->
                val c = d.topCustomers[i]
                NamedRow(c.name, "%.2f".format(c.total))
            }
        }
        if (d.expenseGroups.isNotEmpty()) {
            item { Heading("Expenses by group") }
            items(d.expenseGroups.size) { i ->
                val g = d.expenseGroups[i]
                NamedRow(g.name, "%.2f".format(g.total))
            }
        }
        if (d.recent.isNotEmpty()) {
            item { Heading("Recent activity") }
            // The voucher id is the key here and is also passed to onOpenVoucher, so ids must be
            // unique within the list.
            items(d.recent.size, key = { d.recent[it].id }) { i ->
                val r = d.recent[i]
                Box(Modifier.fillMaxWidth().clickable { onOpenVoucher(r.id) }) {
                    // Only the larger side of the entry is shown: with debit 0 and credit 250 the
                    // row reads 250.00.
                    NamedRow(r.ledgerName, "%.2f".format(maxOf(r.debit, r.credit)))
                }
            }
        }
        item {
            Text("${d.months.size} months", Modifier.fillMaxWidth().padding(16.dp), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun Stat(label: String, value: String, modifier: Modifier = Modifier) {
    Card(modifier) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            Text(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun Heading(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun NamedRow(name: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 7.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text(name, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // The fixed 96dp value column keeps amounts right-aligned in one column, while the name
        // takes the remaining width.
        Text(value, Modifier.width(96.dp), textAlign = TextAlign.End, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun Bar(ratio: Double, color: Color) {
    // Clamping keeps the fill inside the track: a negative value, such as a month with negative
    // sales, draws empty, and anything above the scale draws full.
    val r = ratio.coerceIn(0.0, 1.0).toFloat()
    Canvas(Modifier.fillMaxWidth().height(10.dp)) {
        // The faint full-width track is drawn first so the solid fill paints over it.
        drawRect(color.copy(alpha = 0.18f))
        // Skipping a zero ratio avoids drawing a zero-width rectangle.
        if (r > 0f) drawRect(color, size = androidx.compose.ui.geometry.Size(size.width * r, size.height))
    }
}

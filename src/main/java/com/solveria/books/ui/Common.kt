/*
 * Formats rupee amounts, plain numbers and preset date ranges as strings, and supplies the small
 * Compose views that screens share. money() rounds to the paisa, splits on the decimal point and
 * hands the whole-rupee digits to groupIndian(); rowMoney() builds on money(). quickRanges()
 * returns ISO date strings. gstStateOptions() turns the fixed state list into PickOption rows of
 * the kind PickerDialog shows. The composables keep no state of their own, apart from
 * ExportButton's open flag, and report every user action through their callback parameters.
 */
package com.solveria.books.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.FileDownload
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.util.Locale

// ---- formatting ----

/** Rupee amount rounded to the paisa, with Indian lakh grouping. */
fun money(amount: Double): String {
    // kotlin.math.round sends ties to the even neighbour, so exact half-paisa values may round
    // down. Adding 0.0 turns the -0.0 of a tiny negative amount into 0.0, so it shows no minus sign.
    val rounded = kotlin.math.round(amount * 100) / 100 + 0.0
    // Locale.US makes the decimal separator always '.', which the split below depends on; for
    // example -1234567.5 becomes "-1234567.50".
    val raw = String.format(Locale.US, "%.2f", rounded)
    // The sign is taken off so that only digits reach groupIndian.
    val neg = raw.startsWith("-")
    val body = if (neg) raw.substring(1) else raw
    val intPart = body.substringBefore('.')
    // The "00" default applies only when the formatted text has no '.'.
    val decPart = body.substringAfter('.', "00")
    val grouped = groupIndian(intPart)
    // The minus sign goes before the rupee symbol: -1234567.5 gives "-₹12,34,567.50".
    return (if (neg) "-" else "") + "₹" + grouped + "." + decPart
}

/** The formatted amount when debit and credit format alike, otherwise both sides. */
internal fun rowMoney(debit: Double, credit: Double): String {
    val d = money(debit)
    val c = money(credit)
    // The formatted strings are compared, not the raw doubles, so amounts that differ by less than
    // half a paisa count as equal: debit 100.004 and credit 100.0 both give "₹100.00" and show
    // once.
    return if (d == c) d else "$d Dr · $c Cr"
}

/** Indian digit grouping: the last three digits, then pairs before them (12,34,567). */
private fun groupIndian(digits: String): String {
    // One to three digits need no comma.
    if (digits.length <= 3) return digits
    val last3 = digits.takeLast(3)
    val rest = digits.dropLast(3)
    val sb = StringBuilder()
    var n = rest.length
    // Walks rest from its end two digits at a time, putting ",xx" in front. For "1234567": last3
    // is "567" and rest is "1234"; n=4 inserts ",34", then n=2 ends the loop.
    while (n > 2) {
        sb.insert(0, "," + rest.substring(n - 2, n))
        n -= 2
    }
    // Puts back the leading group of one or two digits, so "12" + ",34" + ",567" gives
    // "12,34,567".
    if (n > 0) sb.insert(0, rest.substring(0, n))
    return "$sb,$last3"
}

// ---- date-range presets ----

/**
 * The preset date ranges, in display order, derived from [now]:
 *  - 12m — from the first day of the month 12 months back through today;
 *  - all — from 1970-01-01 through today;
 *  - fy — the current financial year, 1 Apr YYYY to 31 Mar YYYY+1;
 *  - lfy — the financial year before it.
 */
fun quickRanges(now: LocalDate = LocalDate.now()): List<QuickRange> {
    // LocalDate.toString yields yyyy-MM-dd, the same form as the hand-built dates below.
    val today = now.toString()
    // For now = 2024-06-15 this is 2023-06-01, so the range covers a little over twelve months.
    val twelveMonths = now.minusMonths(12).withDayOfMonth(1).toString()
    // The financial year starts in April, so January to March belong to the year before. For
    // 2025-02-10, fyYear is 2024, which gives fy = 2024-04-01..2025-03-31 and lfy =
    // 2023-04-01..2024-03-31. The fy end can lie after today.
    val fyYear = if (now.monthValue >= 4) now.year else now.year - 1
    return listOf(
        QuickRange("12m", "Last 12 months", twelveMonths, today),
        QuickRange("all", "All", "1970-01-01", today),
        QuickRange("fy", "This FY", "%04d-04-01".format(Locale.US, fyYear), "%04d-03-31".format(Locale.US, fyYear + 1)),
        QuickRange("lfy", "Last FY", "%04d-04-01".format(Locale.US, fyYear - 1), "%04d-03-31".format(Locale.US, fyYear)),
    )
}

/** A whole value prints without ".0" (12); others keep up to 4 decimals with trailing zeros
 *  trimmed (0.5). */
fun numText(value: Double): String =
    if (value == kotlin.math.floor(value) && kotlin.math.abs(value) < 1e15) {
        value.toLong().toString()
    } else {
        // Trailing zeros and then the dot are trimmed: 0.5 gives "0.5000" and then "0.5", while
        // 2.00001 gives "2.0000", then "2.", then "2".
        String.format(Locale.US, "%.4f", value).trimEnd('0').trimEnd('.')
    }

/** A sidebar destination: its route, drawer label and icon. */
data class Dest(val route: String, val label: String, val icon: ImageVector)

// ---- shared views ----

@Composable
fun LoadingView(modifier: Modifier = Modifier) {
    /**
     * Fills the space it is given and centres the spinner within it.
     */
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
fun ErrorView(message: String, modifier: Modifier = Modifier, onRetry: () -> Unit) {
    Column(
        modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Rounded.ErrorOutline, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(12.dp))
        Text(message, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        // Retry is left to the caller; this view only shows the message and the button.
        Button(onClick = onRetry) { Text("Try again") }
    }
}

@Composable
fun EmptyView(title: String, message: String, modifier: Modifier = Modifier, icon: ImageVector = Icons.Outlined.Inbox) {
    Column(
        modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(12.dp))
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        Text(
            message,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/** Pull to refresh around [content]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Refreshable(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The caller owns the refreshing flag and must clear it when onRefresh's work ends.
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = modifier, content = content)
}

/** A list of options to pick one from; the rows are [PickerItemContent]. */
@Composable
fun PickerDialog(title: String, options: List<PickOption>, onChoose: (PickOption) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            val row = remember(options, onChoose) { PickerItemContent(options, onChoose) }
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                // Each key is built as "id:label", for example "27:Maharashtra" for a GST state
                // option.
                items(
                    options.size,
                    PickerItemKey({ "${it.id}:${it.label}" }, options),
                    PickerItemContentType({ null }, options),
                ) { index -> row(this, index) }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
internal fun PickerOptionTitle(option: PickOption) {
    Text(option.label)
}

@Composable
internal fun PickerOptionSubtitle(option: PickOption) {
    Text(option.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Indian states and union territories with their GST state codes. */
private val GST_STATES = listOf(
    1 to "Jammu and Kashmir", 2 to "Himachal Pradesh", 3 to "Punjab", 4 to "Chandigarh",
    5 to "Uttarakhand", 6 to "Haryana", 7 to "Delhi", 8 to "Rajasthan", 9 to "Uttar Pradesh",
    10 to "Bihar", 11 to "Sikkim", 12 to "Arunachal Pradesh", 13 to "Nagaland", 14 to "Manipur",
    15 to "Mizoram", 16 to "Tripura", 17 to "Meghalaya", 18 to "Assam", 19 to "West Bengal",
    20 to "Jharkhand", 21 to "Odisha", 22 to "Chhattisgarh", 23 to "Madhya Pradesh", 24 to "Gujarat",
    26 to "Dadra and Nagar Haveli and Daman and Diu", 27 to "Maharashtra", 29 to "Karnataka",
    30 to "Goa", 31 to "Lakshadweep", 32 to "Kerala", 33 to "Tamil Nadu", 34 to "Puducherry",
    35 to "Andaman and Nicobar Islands", 36 to "Telangana", 37 to "Andhra Pradesh", 38 to "Ladakh",
)

/** The GST states as picker options (id = state code); [selected] is marked in its subtitle. */
fun gstStateOptions(selected: String): List<PickOption> =
    GST_STATES.map { (code, name) ->
        val sub = "State code %02d".format(Locale.US, code)
        // The match is on the state name, trimmed and case-insensitive, not on the code: selected
        // " karnataka " marks option 29 as "State code 29 · current". Codes are zero-padded, so 7
        // becomes "07". If no name matches, no option is marked.
        PickOption(code, name, if (name.equals(selected.trim(), ignoreCase = true)) "$sub · current" else sub)
    }

@Composable
fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The outer padding spaces stacked cards 16dp from the sides and 16dp from each other (8dp
    // each).
    ElevatedCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            content()
        }
    }
}

@Composable
fun RangeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}

/** Top-bar navigation icon: the sidebar menu when there is one, else back. */
@Composable
fun NavButton(onBack: () -> Unit, onMenu: (() -> Unit)?) {
    // A non-null onMenu takes priority, and onBack is then never called.
    if (onMenu != null) {
        IconButton(onClick = onMenu) { Icon(Icons.Rounded.Menu, contentDescription = "Menu") }
    } else {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back") }
    }
}

/** Export menu: CSV or Excel; hands "csv" or "xlsx" to [onExport]. */
@Composable
fun RowScope.ExportButton(onExport: (format: String) -> Unit) {
    // The open flag is remembered locally; each item closes the menu before it calls onExport.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) { Icon(Icons.Rounded.FileDownload, contentDescription = "Export") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text("CSV") }, onClick = { open = false; onExport("csv") })
            DropdownMenuItem(text = { Text("Excel (xlsx)") }, onClick = { open = false; onExport("xlsx") })
        }
    }
}

@Composable
fun ConfirmDialog(title: String, text: String, confirmLabel: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

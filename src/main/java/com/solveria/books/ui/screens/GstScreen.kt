/*
 * Shows GST return summaries for a period typed by the user, reading the model's saved gst state
 * and asking the model to fetch new results through loadGst(from, to, ret). GstScreen keeps the
 * period, the chosen return and the GSTR-1 table as remembered state; on first composition it
 * seeds them from a saved result or starts a load. Only a result whose tab matches the chosen
 * return is drawn, through a GSTR-1, GSTR-3B or input-credit section built from small row and
 * table composables inside SectionCard. Print and Export build their requests from the same from,
 * to and ret values that the fields show.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solveria.books.api.Gst3bRow
import com.solveria.books.api.GstHsnRow
import com.solveria.books.api.GstInvoiceRow
import com.solveria.books.api.GstItc
import com.solveria.books.api.GstSummary
import com.solveria.books.api.GstTotals
import com.solveria.books.api.PurchaseRegisterRow
import com.solveria.books.print.dmy
import com.solveria.books.print.rememberPrintShare
import com.solveria.books.share.rememberExportShare
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.ErrorView
import com.solveria.books.ui.LoadingView
import com.solveria.books.ui.SectionCard
import com.solveria.books.ui.money
import java.time.LocalDate

// The returns on offer, and their on-screen labels.
private val RETURNS: List<Pair<String, String>> = listOf(
    "gstr1" to "GSTR-1",
    "gstr3b" to "GSTR-3B",
    "itc" to "Inward & ITC",
)

/**
 * These names are also the keys matched in Gstr1Section's when; "B2B" and "B2C" pick invoice
 * tables, and any other name, here "HSN", falls to the HSN table.
 */
private val GSTR1_TABS = listOf("B2B", "B2C", "HSN")

/**
 * The Returns screen. It opens on the last loaded result when there is one,
 * and only asks for a fresh one otherwise.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GstScreen(model: AppViewModel, onBack: () -> Unit, onOpenSidebar: (() -> Unit)? = null) {
    // Collected state: each new value from model.gst recomposes the screen, and data stays null
    // until some result has been stored.
    val saved by model.gst.collectAsState()
    val data = saved.data

    // The period the returns cover, taken over from the saved result when one exists.
    var from by remember { mutableStateOf(LocalDate.now().withDayOfMonth(1).toString()) }
    // Defaults are the first day of the current month and today, as ISO text from
    // LocalDate.toString; the fields are free text and nothing here parses or checks them.
    var to by remember { mutableStateOf(LocalDate.now().toString()) }
    // The return on show and, within GSTR-1, the table on show.
    var ret by remember { mutableStateOf("gstr1") }
    // Only read when ret is "gstr1"; because it is remembered apart from ret, switching returns
    // and back keeps the chosen table.
    var tab by remember { mutableStateOf("B2B") }

    // Called later with a file name and a server path, both built at click time from the current
    // ret, from and to.
    val print = rememberPrintShare(
        model.session.token,
        model.session.companyId,
    )
    val export = rememberExportShare(model)

    // Repaint from the saved result, whatever the period; only reach the server
    // when no usable result exists yet.
    LaunchedEffect(Unit) {
        // Reads model.gst.value directly, so the check uses the value current when the effect
        // starts; LaunchedEffect(Unit) runs once each time the screen enters composition.
        val loaded = model.gst.value.data
        // A blank from counts as no usable result; a blank saved tab falls back to "gstr1", so the
        // title and the shown check still get a known return.
        if (loaded != null && loaded.from.isNotBlank()) {
            from = loaded.from
            to = loaded.to
            ret = loaded.tab.ifBlank { "gstr1" }
        } else {
            // No usable saved result: load with the default period and return set above.
            model.loadGst(from, to, ret)
        }
    }

    // The app bar and the body both read from, to and ret, so a change to any of them updates the
    // title, the requests and the body together.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(RETURNS.firstOrNull { it.first == ret }?.second ?: "Returns") },
                navigationIcon = {
                    if (onOpenSidebar != null) {
                        // A sidebar callback takes priority; onBack is used only when
                        // onOpenSidebar is null.
                        IconButton(onClick = onOpenSidebar) { Icon(Icons.Filled.Menu, contentDescription = "Menu") }
                    } else {
                        IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Back") }
                    }
                },
                actions = {
                    TextButton(onClick = { print("GST-$ret-$from-$to.pdf", "gst/$ret?from=$from&to=$to") }) {
                        // Prints whatever period is in the fields, even if it was never loaded;
                        // with ret "gstr3b" the file is named GST-gstr3b-<from>-<to>.pdf and the
                        // path is gst/gstr3b with from and to as query parameters.
                        Text("Print")
                    }
                    TextButton(
                        onClick = {
                            export("gst", "csv", from, to, mapOf("ret" to ret))
                        },
                    ) {
                        // Export sends the return as an extra "ret" parameter next to the period.
                        Text("Export")
                    }
                },
            )
        },
    ) { pad ->
        val body = Modifier.fillMaxSize().padding(pad)

        // Nothing saved yet: a spinner while loading, the error if the server answered with one.
        if (data == null && saved.loading) {
            // The full-screen spinner shows only when nothing is saved; once data exists, a reload
            // keeps the old content and the Load button shows Working… instead.
            LoadingView(body)
            return@Scaffold
        }
        // Likewise the full-screen error appears only without data; with data, errors are shown
        // inline below the content.
        if (data == null && saved.error != null) {
            // Retry keeps the period currently in the fields and the return chosen.
            ErrorView(saved.error!!, body) { model.loadGst(from, to, ret) }
            return@Scaffold
        }

        // A result is drawn only if it was loaded for the return now chosen: with data.tab "gstr1"
        // and ret "itc", shown is null and the placeholder text appears until an itc result
        // arrives.
        val shown = data?.takeIf { it.tab == ret }

        Column(body.verticalScroll(rememberScrollState()).padding(16.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Editing either field changes no data by itself; a load happens only through the
                // Load button or a return button.
                OutlinedTextField(
                    value = from,
                    onValueChange = { from = it },
                    label = { Text("From") },
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = to,
                    onValueChange = { to = it },
                    label = { Text("To") },
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            }
            Spacer(Modifier.height(8.dp))
            // Disabled while saved.loading is true; the return buttons below are not disabled, so
            // they can still start loads meanwhile.
            OutlinedButton(
                onClick = {
                    model.loadGst(from, to, ret)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saved.loading,
            ) {
                Text(if (saved.loading) "Working…" else "Load")
            }

            Spacer(Modifier.height(12.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                for ((value, label) in RETURNS) {
                    // ret is set before the load, so the title and highlight change at once while
                    // shown stays null until a result with the new tab arrives; tapping the
                    // current return reloads it.
                    OutlinedButton(
                        onClick = {
                            ret = value
                            model.loadGst(from, to, value)
                        },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(
                            label,
                            color = if (ret == value) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }

            // The loaded result belongs to another return: say why nothing is shown.
            if (shown == null) {
                Spacer(Modifier.height(24.dp))
                // Loading wins over an error; with neither loading nor a saved error, the fixed
                // fallback message is shown.
                Text(
                    text = when {
                        saved.loading -> "Working…"
                        else -> saved.error ?: "That return could not be loaded."
                    },
                    color = if (saved.loading) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.error
                    },
                )
            } else when (ret) {
                "gstr1" -> Gstr1Section(shown, tab) { tab = it }
                "gstr3b" -> {
                    Spacer(Modifier.height(12.dp))
                    // gstr3b may be null; ThreeBSection then shows its own message.
                    ThreeBSection(shown.gstr3b)
                }
                else -> {
                    Spacer(Modifier.height(12.dp))
                    // Reached for "itc" and for any other ret value.
                    ItcSection(shown.itc)
                }
            }

            // Shown under the content as well, so a failed reload still leaves the older result
            // visible with the message; when shown is null the same error also appears in the
            // placeholder above.
            saved.error?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * One label and value pair pushed to opposite ends of a full-width row; heavy switches both texts
 * to titleMedium and the label to the stronger onSurface color.
 */
@Composable
private fun GstLine(label: String, value: String, heavy: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            label,
            color = if (heavy) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            style = if (heavy) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium,
        )
        Text(value, style = if (heavy) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium)
    }
}

/**
 * An empty list shows emptyText in place of the card; showGstin picks the card title and whether
 * each row's GSTIN is listed, and a blank invoice number is shown as "invoice".
 */
@Composable
private fun InvoiceTable(rows: List<GstInvoiceRow>, emptyText: String, showGstin: Boolean) {
    if (rows.isEmpty()) {
        Text(emptyText, color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    SectionCard(if (showGstin) "B2B invoices" else "B2C invoices") {
        for (row in rows) {
            Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(row.number.ifBlank { "invoice" }, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                    Text(money(row.value), style = MaterialTheme.typography.titleSmall)
                }
                Text(
                    buildString {
                        // The date is printed as received, unlike ItcBill, which formats through
                        // dmy; each separator is added only when the part after it is not blank.
                        append(row.date)
                        if (row.party.isNotBlank()) append("  ·  ").append(row.party)
                        if (showGstin && row.gstin.isNotBlank()) append("  ·  ").append(row.gstin)
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "taxable ${money(row.taxable)}  ·  tax ${money(row.tax)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            HorizontalDivider()
        }
    }
}

/**
 * Header and body rows share the weights 1.4, 0.7, 1 and 0.9, so changing one column's weight
 * needs the same change in both places to keep columns aligned.
 */
@Composable
private fun HsnTable(rows: List<GstHsnRow>) {
    if (rows.isEmpty()) {
        Text("No stock sold in this period.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    SectionCard("HSN summary") {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("HSN / item", modifier = Modifier.weight(1.4f), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("Qty", modifier = Modifier.weight(0.7f), textAlign = TextAlign.End, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("Taxable", modifier = Modifier.weight(1f), textAlign = TextAlign.End, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("Tax", modifier = Modifier.weight(0.9f), textAlign = TextAlign.End, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        HorizontalDivider()
        for (row in rows) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1.4f)) {
                    // A blank HSN code shows as a dash so the cell is never empty.
                    Text(row.hsn.ifBlank { "—" }, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        buildString {
                            append(row.desc)
                            // The rate appears only when above zero and is cut to a whole number
                            // by toInt, so 12.5 would read 12%.
                            if (row.rate > 0) append("  ·  ").append(row.rate.toInt()).append("%")
                            if (row.uqc.isNotBlank()) append("  ·  ").append(row.uqc)
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // toLong drops any fractional quantity, so 2.75 units would show as 2.
                Text(row.qty.toLong().toString(), modifier = Modifier.weight(0.7f), textAlign = TextAlign.End, style = MaterialTheme.typography.bodyMedium)
                Text(money(row.taxable), modifier = Modifier.weight(1f), textAlign = TextAlign.End, style = MaterialTheme.typography.bodyMedium)
                Text(money(row.tax), modifier = Modifier.weight(0.9f), textAlign = TextAlign.End, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Draws the outward totals, then the table buttons; the chosen table lives in the caller, which
 * gets each tap through onTab and passes it back as tab.
 */
@Composable
private fun Gstr1Section(pack: GstSummary, tab: String, onTab: (String) -> Unit) {
    Spacer(Modifier.height(12.dp))
    SectionCard("Outward summary") {
        GstLine("Taxable value", money(pack.taxable))
        GstLine("IGST", money(pack.igst))
        GstLine("CGST", money(pack.cgst))
        GstLine("SGST", money(pack.sgst))
        HorizontalDivider(Modifier.padding(vertical = 6.dp))
        GstLine("Total tax", money(pack.tax))
        GstLine("Invoice value", money(pack.value), heavy = true)
    }
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        for (name in GSTR1_TABS) {
            OutlinedButton(onClick = { onTab(name) }, modifier = Modifier.weight(1f)) {
                Text(
                    name,
                    color = if (tab == name) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    Spacer(Modifier.height(8.dp))
    when (tab) {
        "B2B" -> InvoiceTable(pack.b2b, "No B2B invoices in this period.", showGstin = true)
        "B2C" -> InvoiceTable(pack.b2c, "No B2C invoices in this period.", showGstin = false)
        else -> HsnTable(pack.hsn)
    }
}

/**
 * A null 3B row shows a message instead of the card; unlike the GSTR-1 totals this card has no
 * total-tax line.
 */
@Composable
private fun ThreeBSection(row: Gst3bRow?) {
    if (row == null) {
        Text("No outward supplies in this period.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    SectionCard("3.1 Outward taxable supplies") {
        GstLine("Taxable value", money(row.taxable))
        GstLine("IGST", money(row.igst))
        GstLine("CGST", money(row.cgst))
        GstLine("SGST", money(row.sgst))
        HorizontalDivider(Modifier.padding(vertical = 6.dp))
        GstLine("Invoice value", money(row.value), heavy = true)
    }
    Text(
        "This is a working summary. The official return is still filed on gst.gov.in.",
        modifier = Modifier.padding(top = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * A null credit block shows a message; null purchase, return or net totals inside it are replaced
 * with a default GstTotals(), so the credit card is always drawn with its three rows.
 */
@Composable
private fun ItcSection(itc: GstItc?) {
    if (itc == null) {
        Text("No purchase bills in this period.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    val net = itc.net ?: GstTotals()

    SectionCard("4. Input tax credit available") {
        ItcHead()
        ItcRow("Purchases", itc.purchases ?: GstTotals())
        ItcRow("Debit notes (purchase returns)", itc.returns ?: GstTotals(), negative = true)
        ItcRow("Net ITC — 4(a)(5)", net, heavy = true)
    }
    Text(
        "Purchases meant for taxable supplies — that is your eligible credit. " +
            "Match against your GSTR-2B on the GST portal before filing. " +
            "The official return is filed on gst.gov.in.",
        modifier = Modifier.padding(top = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )

    Spacer(Modifier.height(12.dp))
    SectionCard("Purchase bills") {
        // Unlike InvoiceTable, an empty list keeps the card and shows the message inside it.
        if (itc.rows.isEmpty()) {
            Text("No purchase bills in this period.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        for (row in itc.rows) {
            ItcBill(row)
            HorizontalDivider()
        }
    }
}

/**
 * Column weights 1.5 then 1 for each of four amounts match ItcRow, which keeps headings over their
 * values.
 */
@Composable
private fun ItcHead() {
    Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Description", modifier = Modifier.weight(1.5f), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        for (head in listOf("Taxable", "IGST", "CGST", "SGST")) {
            Text(head, modifier = Modifier.weight(1f), textAlign = TextAlign.End, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    HorizontalDivider()
}

/**
 * One credit line; heavy switches to titleSmall and the stronger label color, and negative marks
 * amounts that reduce the credit.
 */
@Composable
private fun ItcRow(label: String, t: GstTotals, negative: Boolean = false, heavy: Boolean = false) {
    val style = if (heavy) MaterialTheme.typography.titleSmall else MaterialTheme.typography.bodyMedium
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            modifier = Modifier.weight(1.5f),
            style = style,
            color = if (heavy) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Values run in the same order as ItcHead's headings; with negative set, 500 shows as -500
        // while 0 and -500 are shown unchanged.
        for (value in listOf(t.taxable, t.igst, t.cgst, t.sgst)) {
            // Debit notes reduce the credit, so their positive amounts show as negative.
            val shown = if (negative && value > 0) -value else value
            Text(money(shown), modifier = Modifier.weight(1f), textAlign = TextAlign.End, style = style)
        }
    }
}

/**
 * One purchase bill or debit note: reference is preferred, then number, then the word "bill", with
 * a debit-note marker appended when isDebitNote is set.
 */
@Composable
private fun ItcBill(row: PurchaseRegisterRow) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                row.reference.ifBlank { row.number.ifBlank { "bill" } } +
                    if (row.isDebitNote) "  ·  debit note" else "",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
            )
            Text(money(row.total), style = MaterialTheme.typography.titleSmall)
        }
        Text(
            buildString {
                // The date goes through dmy here, while InvoiceTable prints its date as received.
                append(dmy(row.date))
                if (row.party.isNotBlank()) append("  ·  ").append(row.party)
                if (row.gstin.isNotBlank()) append("  ·  ").append(row.gstin)
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "taxable ${money(row.taxable)}  ·  tax ${money(row.tax)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

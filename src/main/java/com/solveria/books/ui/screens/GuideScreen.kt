/*
 * Lists the app's parts from the fixed GUIDE table as titled cards in a scrolling column, under an
 * intro line naming the signed-in company. Each GUIDE entry is a pair of card title and body text,
 * and the title doubles as the list key. Nothing here loads or changes state: the view model is
 * only read for the company name.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.NavButton
import com.solveria.books.ui.SectionCard

// A short guide to each part of the app, in the order of the sidebar.
private val GUIDE = listOf(
    "Dashboard" to "This month's sales and invoice count, what customers owe you, what you owe suppliers, and " +
        "cash and bank together. Tap New invoice to bill a customer, or Day book for the latest entries.",
    "Vouchers" to "Every voucher by type and period; sales and purchases can be narrowed to paid or unpaid. Tap " +
        "one to open it, or start a new one of the type shown.",
    "New voucher" to "Sales and purchases take a party and item lines; GST is split into CGST and SGST within your " +
        "state, IGST outside it. Receipts and payments can settle an open bill. Journals take debit and credit " +
        "legs that must balance.",
    "Invoice" to "An opened voucher can be printed or shared as a PDF, edited or deleted. A private link lets a " +
        "customer open that one invoice in a browser; you can revoke it at any time.",
    "Payments, Purchases, Salaries" to "Registers of those vouchers with their totals for the range you choose.",
    "Quotations" to "Write a quote for a party, open it to check it, and turn it into a sales invoice with " +
        "Open invoice when the customer agrees.",
    "Payroll" to "Mark attendance (P present, A absent, L leave), set salaries and advance recovery, then book the " +
        "month's salaries. Advances given and recovered are kept per staff member, and each payslip can be shared.",
    "Day book" to "All vouchers of the period, newest first.",
    "Reports" to "Trial balance, profit and loss, balance sheet, stock summary, ledger statement, purchase register " +
        "and ageing. Each can be printed, or exported as CSV or Excel.",
    "GST returns" to "GSTR-1 (B2B, B2C and HSN summary), GSTR-3B and input tax credit for the period, to print or " +
        "export.",
    "Insights" to "Twelve months of sales and expenses, top customers, expense groups and recent entries.",
    "Masters" to "Ledgers, stock items, units, groups, stock groups and godowns. Ledgers and items can be added, " +
        "changed or deleted; one that vouchers use cannot be deleted. A party's portal link shows it its own " +
        "invoices and statement.",
    "Settings" to "Company profile, UPI and bank details, invoice terms, number series, logo, password, app lock, " +
        "backup, team invites and app updates.",
    "Switch company" to "Move between the companies you work on, create a new one, edit its details, and manage " +
        "who else works on its books.",
)

/**
 * The screen reads only model.session.companyName. onBack and onOpenSidebar go to NavButton, which
 * chooses between them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GuideScreen(model: AppViewModel, onBack: () -> Unit, onOpenSidebar: () -> Unit) {
    // The Scaffold padding is applied to the list so the top bar does not overlap it.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Guide") }, navigationIcon = { NavButton(onBack, onOpenSidebar) }) },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(vertical = 8.dp)) {
            // The intro is a separate first item, so it scrolls away with the cards rather than
            // staying fixed.
            item {
                // With no company name, the line reads "your books".
                Text(
                    "Signed in to ${model.session.companyName ?: "your books"}. Open the sidebar to move between these parts.",
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Titles act as keys, so every title in GUIDE must be unique; LazyColumn throws on
            // duplicate keys. Keyed items also keep their identity if the entries are reordered.
            items(GUIDE, key = { it.first }) { (title, body) ->
                SectionCard(title) {
                    // spacedBy only has an effect if more than one child is added to the card.
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The body is shown as a single paragraph exactly as written in GUIDE.
                        Text(body, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}

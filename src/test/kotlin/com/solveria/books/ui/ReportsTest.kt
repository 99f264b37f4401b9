/*
 * Posts a small set of books through the API and checks that the report, GST return and insights
 * screens show figures that follow from them. PostedBooks does all its API calls while it is
 * constructed, in declaration order. It reads the group map first, then saves the two ledgers and
 * the item, and finally posts the purchase and the sale, which need those ids. Each ReportsTest
 * test builds it, opens a screen from the menu and waits for texts worked out from those two
 * vouchers.
 */
package com.solveria.books.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.solveria.books.api.ApiClient
import com.solveria.books.api.CreateVoucherRequest
import com.solveria.books.api.SaveItemRequest
import com.solveria.books.api.SaveLedgerRequest
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Books posted through the API, dated today: a bill from a supplier for 10 widgets at 100 + 18% GST
 * (1180) and a sale of 4 at 150 + 18% (708) to a customer on 30 days' credit, both within the state.
 */
internal class PostedBooks(private val api: ApiClient) {
    /**
     * Group names are mapped to ids once; getValue throws on a group the server lacks, instead of
     * passing a null id.
     */
    private val groups = api.groups().associate { it.name to it.id }

    /**
     * Saves the ledger, then reads its id back by name; single fails if the name is missing or
     * appears twice, so each name can be added only once per test.
     */
    fun ledger(name: String, group: String, gstin: String = "", creditDays: String = "0"): Int {
        api.saveLedger(SaveLedgerRequest(name = name, groupId = groups.getValue(group), gstin = gstin, creditDays = creditDays))
        return api.ledgers().single { it.name == name }.id
    }

    /**
     * Initialisers run top to bottom, so groups must stay above these lines and widget above the
     * invoices.
     */
    val customer = ledger("Bharat Stores", "Sundry Debtors", "27AAACB1234C1Z5", "30")
    val supplier = ledger("Supreme Supplies", "Sundry Creditors", "27AAACS5678D1Z2")
    /**
     * saveItem's result is dropped; the id is read back by name, and the first unit in the list is
     * used.
     */
    val widget = api.saveItem(SaveItemRequest(name = "Widget", hsn = "8471", gstRate = "18", saleRate = "150", unitId = api.units().first().id))
        .let { api.items().single { it.name == "Widget" }.id }
    /**
     * Purchase: 10 × 100 = 1000, plus 180 GST, makes 1180 owed to the supplier and puts 10 widgets
     * into stock.
     */
    val purchase = invoice("PURCHASE", supplier, "10", "100", "B-77")
    /**
     * Sale: 4 × 150 = 600, plus 108 GST, makes 708 due from the customer and leaves 6 widgets in
     * stock.
     */
    val sale = invoice("SALES", customer, "4", "150")

    private fun invoice(type: String, party: Int, qty: String, rate: String, reference: String = "") =
        api.createVoucher(CreateVoucherRequest(type, party, reference = reference, lines = listOf(CreateVoucherRequest.Line(widget, qty, rate)))).id
}

@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    private val app = AppRule()
    @get:Rule val chain: RuleChain = app.chain

    /**
     * Tabs can sit off screen, so each is scrolled into view before the tap.
     */
    private fun tab(label: String) = app.waitFor(label).performScrollTo().performClick()

    @Test fun eachReportTabShowsThePostedFigures() {
        val b = PostedBooks(app.t.api)
        app.openFromMenu("Reports")
        // Trial balance: Dr party 708 + purchase 1000 + input tax 180 = Cr sales 600 + output tax 108 + supplier 1180.
        app.waitFor("Sales Accounts")
        app.waitFor("₹1,888.00")
        tab("Profit & loss")
        // Sales 600 less the purchase 1000 gives -400.
        app.waitFor("-400.0")
        tab("Balance sheet")
        app.waitFor("Bharat Stores")
        app.waitFor("₹708.00")
        app.waitFor("Profit and loss")
        app.waitFor("-₹400.00")
        tab("Stock")
        app.waitFor("Widget")
        // 10 bought less 4 sold.
        app.waitFor("6.0")
        tab("Purchase register")
        app.waitFor("Supreme Supplies")
        app.waitFor("1180.0")
        tab("Ageing")
        // The sale is the one bill aged here; the customer's 30 credit days put it due 30 days
        // after today.
        app.waitFor("1 bill")
        app.waitFor("Bharat Stores  ·  due in 30 days")
        // The statement's ledger comes from the picker; a statement row opens its voucher.
        tab("Statement")
        app.waitFor("Choose ledger").performClick()
        app.waitFor("Bharat Stores").performClick()
        app.waitFor("Closing balance")
        app.waitFor("708.0")
        // Matched as a substring, since the statement row holds more text than the voucher number.
        app.waitFor(app.t.api.voucher(b.sale).number, substring = true).performClick()
        // An Edit action appearing shows that the voucher screen has opened; polling the node list
        // avoids failing while it is still loading.
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(hasContentDescription("Edit")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun gstReturnsShowThePeriodsFigures() {
        PostedBooks(app.t.api)
        app.openFromMenu("GST returns")
        // GSTR-1: the B2B sale of 600 + 54 CGST + 54 SGST.
        app.waitFor("B2B invoices")
        app.waitFor("Bharat Stores", substring = true)
        app.waitFor("₹708.00")
        app.waitFor("GSTR-3B").performClick()
        app.waitFor("3.1 Outward taxable supplies")
        // 54.00 is each of CGST and SGST on the sale: 9% of 600.
        app.waitFor("₹54.00")
        // Input tax credit: the bill's 1000 with 90 CGST + 90 SGST.
        app.waitFor("Inward & ITC").performClick()
        app.waitFor("4. Input tax credit available")
        app.waitFor("₹1,000.00")
        // 90.00 is each half of the purchase's 180 input tax.
        app.waitFor("₹90.00")
    }

    @Test fun insightsShowTheYearsFigures() {
        PostedBooks(app.t.api)
        app.openFromMenu("Insights")
        // Sales 600 against the purchase of 1000 booked as an expense.
        app.waitFor("600.00")
        app.waitFor("1000.00")
        app.waitFor("-400.00")
    }
}

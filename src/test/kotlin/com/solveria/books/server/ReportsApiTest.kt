/*
 * Checks each report endpoint against one fixed set of books that ReportBooks posts through the
 * app's ApiClient, so every expected figure can be worked out by hand from its quantities and
 * rates. JUnit builds a new test instance for each method, so each test gets its own TestServer
 * and fresh books, and stop closes that server afterwards. ReportBooks initialises its properties
 * top to bottom, so the groups, ledgers and the item exist before the invoices that name them.
 * Receipts are added only by the tests that need them.
 */
package com.solveria.books.server

import com.solveria.books.api.CashVoucherRequest
import com.solveria.books.api.CreateVoucherRequest
import com.solveria.books.api.SaveItemRequest
import com.solveria.books.api.SaveLedgerRequest
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Books posted through the app's ApiClient, all dated today: a bank opening of 5000 Dr (nothing
 * against it), a purchase of 10 widgets at 100 + 18% (1180), sales of 4 (708, to a GSTIN party
 * with 30 credit days) and 2 (354, walk-in) at 150, a credit note for 1 (177) and a debit note for 2 (236).
 */
class ReportBooks(val t: TestServer) {
    val api = t.api
    val company = t.signInWithCompany()
    val today: LocalDate = LocalDate.now()
    /**
     * Maps group name to id once; getValue throws if a name passed to ledger is not one of the
     * company's groups.
     */
    private val groups = api.groups().associate { it.name to it.id }

    /**
     * Saves the ledger, then reads its id back by name; single throws unless exactly one ledger
     * has that name, so each name here must be unique.
     */
    fun ledger(name: String, group: String, gstin: String = "", opening: String = "0", creditDays: String = "0"): Int {
        api.saveLedger(SaveLedgerRequest(name = name, groupId = groups.getValue(group), gstin = gstin, openingBal = opening, creditDays = creditDays))
        return api.ledgers().single { it.name == name }.id
    }

    val bharat = ledger("Bharat Stores", "Sundry Debtors", gstin = "27AAACB1234C1Z5", creditDays = "30")
    val walkIn = ledger("Walk-in", "Sundry Debtors")
    val supplier = ledger("Supreme Supplies", "Sundry Creditors", gstin = "27AAACS5678D1Z2")
    val bank = ledger("HDFC Bank", "Bank Accounts", opening = "5000")
    /**
     * Cash is not created here; the lookup relies on a Cash ledger already being in the new
     * company's books.
     */
    val cash = api.ledgers().single { it.name == "Cash" }.id
    /**
     * The saveItem result is discarded and the id is read back from the item list by name; the
     * first unit in the list is used.
     */
    val widget = api.saveItem(SaveItemRequest(name = "Widget", hsn = "8471", gstRate = "18", saleRate = "150", unitId = api.units().first().id))
        .let { api.items().single { it.name == "Widget" }.id }

    /**
     * Posts a one-line voucher of the widget and returns its id; no tax is passed, so the totals
     * in the class comment follow from the item's 18% rate, e.g. 4 × 150 = 600 plus 108 tax = 708.
     */
    fun invoice(type: String, party: Int, qty: String, rate: String, reference: String = "") =
        api.createVoucher(CreateVoucherRequest(type, party, reference = reference, lines = listOf(CreateVoucherRequest.Line(widget, qty, rate)))).id

    /**
     * Taxable 10 × 100 = 1000 plus 180 tax; B-77 is the reference the purchase register test reads
     * back.
     */
    val purchase = invoice("PURCHASE", supplier, "10", "100", "B-77")
    val saleB2b = invoice("SALES", bharat, "4", "150")
    val saleB2c = invoice("SALES", walkIn, "2", "150")
    /**
     * One widget back at the sale rate, 150 + 27 = 177, taking Bharat Stores from 708 to 531.
     */
    val creditNote = invoice("CREDIT_NOTE", bharat, "1", "150")
    /**
     * Two widgets back at cost, 200 + 36 = 236, leaving the supplier at 1180 − 236 = 944.
     */
    val debitNote = invoice("DEBIT_NOTE", supplier, "2", "100")

    /**
     * Posts a RECEIPT cash voucher from one ledger to another; invoiceId 0 is sent when no invoice
     * is named.
     */
    fun receipt(from: Int, to: Int, amount: String, invoice: Int = 0) =
        api.createCashVoucher(CashVoucherRequest("RECEIPT", from, to, amount, invoiceId = invoice)).id
}

@RunWith(RobolectricTestRunner::class)
class ReportsApiTest {
    /**
     * Order matters: b needs t's server and signed-in session before it posts anything.
     */
    private val t = TestServer()
    private val b = ReportBooks(t)
    private val api = t.api

    @After fun stop() = t.close()

    @Test
    fun trialBalanceBalancesAndEchoesTheDefaultPeriod() {
        val tb = api.trialBalance("", "")
        // The default period starts on 1 April of the financial year holding today; from January
        // to March that is the previous calendar year's April.
        val fy = if (b.today.monthValue < 4) LocalDate.of(b.today.year - 1, 4, 1) else LocalDate.of(b.today.year, 4, 1)
        assertEquals(fy.toString(), tb.from)
        assertEquals(b.today.toString(), tb.to)
        assertEquals(tb.totals.dr, tb.totals.cr, 0.001)
        assertEquals(tb.totals.openingDr, tb.totals.openingCr, 0.001)
        // The unmatched bank opening is balanced by the opening difference.
        assertEquals(5000.0, tb.rows.single { it.name == OPENING_DIFF }.openingCr, 0.001)
        val sales = tb.rows.single { it.name == "Sales" }
        assertEquals("Sales Accounts", sales.group); assertEquals("Income", sales.nature)
        // 900 is the two sales' taxable 600 + 300, 150 is the credit note against them, leaving
        // 750 Cr.
        assertEquals(900.0, sales.transCr, 0.001); assertEquals(150.0, sales.transDr, 0.001); assertEquals(750.0, sales.cr, 0.001)
    }

    @Test
    fun profitLossNetsIncomeAgainstExpense() {
        val pl = api.profitLoss("", "")
        // Income is the 750 net sales; expense is purchases of 1000 less the 200 debit note, so
        // net is 750 − 800.
        assertEquals(750.0, pl.income, 0.001)
        assertEquals(800.0, pl.expense, 0.001)
        assertEquals(-50.0, pl.net, 0.001)
        assertTrue(pl.rows.single { it.name == "Sales" }.income)
    }

    @Test
    fun balanceSheetBalancesWithNetProfit() {
        val bs = api.balanceSheet("", "")
        assertEquals(b.today.toString(), bs.to)
        assertEquals(-50.0, bs.net, 0.001)
        // Assets equal liabilities only once the net result is added, and the loss of 50 lowers
        // that side.
        assertEquals(bs.assetsTotal, bs.liabTotal + bs.net, 0.001)
        // Bharat's 708 sale less the 177 credit note; the supplier's 944 is 1180 less 236.
        assertEquals(531.0, bs.assets.single { it.name == "Bharat Stores" }.amount, 0.001)
        assertEquals(944.0, bs.liabilities.single { it.name == "Supreme Supplies" }.amount, 0.001)
        // As at yesterday only the openings exist.
        val before = api.balanceSheet("", b.today.minusDays(1).toString())
        assertEquals(0.0, before.net, 0.001)
        assertEquals(5000.0, before.assetsTotal, 0.001)
    }

    @Test
    fun stockClosingFollowsPurchaseAndSales() {
        val row = api.stockSummary("", "").items.single { it.itemId == b.widget }
        assertEquals(11.0, row.inward, 0.001) // purchase 10 + credit note 1
        assertEquals(8.0, row.outward, 0.001) // sales 6 + debit note 2
        assertEquals(3.0, row.closingQty, 0.001)
        assertEquals(300.0, row.closingValue, 0.001) // at the purchase cost of 100
    }

    @Test
    fun ledgerStatementRunsTheBalance() {
        // A 200 receipt from Bharat Stores into the bank adds a third row to its statement.
        b.receipt(b.bharat, b.bank, "200")
        val st = api.ledgerStatement(b.bharat, "", "")
        assertEquals("Bharat Stores", st.ledger!!.name)
        assertEquals(0.0, st.opening, 0.001)
        // Running balance: 708 after the sale, 708 − 177 = 531 after the credit note, 531 − 200 =
        // 331 after the receipt.
        assertEquals(listOf(708.0, 531.0, 331.0), st.rows.map { it.balance })
        assertEquals(177.0, st.rows[1].credit, 0.001)
        assertEquals(331.0, st.closing, 0.001)
        // The bank's 5000 comes through as the statement's opening rather than as a row.
        assertEquals(5000.0, api.ledgerStatement(b.bank, "", "").opening, 0.001)
    }

    @Test
    fun purchaseRegisterNetsReturns() {
        val pr = api.purchaseRegister("", "")
        // Only the two purchase-side vouchers appear, in the order they were posted.
        assertEquals(listOf("PURCHASE", "DEBIT_NOTE"), pr.rows.map { it.vtype })
        assertEquals("B-77", pr.rows[0].reference)
        // Purchases value 1180 includes tax; returns taxable 200 is the debit note; net taxable is
        // 1000 − 200 = 800 and net tax 180 − 36 = 144.
        assertEquals(1180.0, pr.purchases!!.value, 0.001)
        assertEquals(200.0, pr.returns!!.taxable, 0.001)
        assertEquals(800.0, pr.net!!.taxable, 0.001)
        assertEquals(144.0, pr.net!!.tax, 0.001)
    }

    @Test
    fun ageingBucketsByDaysPastDue() {
        // A 100 receipt against the walk-in invoice leaves it at 354 − 100 = 254.
        b.receipt(b.walkIn, b.cash, "100", invoice = b.saleB2c)
        // Forty-five days after the invoices: Bharat's 30 credit days leave it 15 days past due,
        // while Walk-in, with no credit days, is 45 days past due.
        val asof = b.today.plusDays(45)
        val age = api.ageing(to = asof.toString())
        assertEquals(asof.toString(), age.asof)
        val byParty = age.rows.associateBy { it.party }
        assertEquals(15, byParty.getValue("Bharat Stores").days) // due after its 30 credit days
        assertEquals("1-30 days", byParty.getValue("Bharat Stores").bucket)
        assertEquals(45, byParty.getValue("Walk-in").days)
        assertEquals(254.0, byParty.getValue("Walk-in").balance, 0.001)
        val buckets = age.buckets.associateBy { it.label }
        assertEquals(0, buckets.getValue("Not due").count)
        assertEquals(1, buckets.getValue("31-60 days").count)
        // 962 is Bharat's 708 invoice plus Walk-in's 254, so the 177 credit note does not reduce
        // this total.
        assertEquals(962.0, age.total, 0.001)
        // On the invoice date nothing is past due.
        assertEquals(2, api.ageing(to = b.today.toString()).buckets.single { it.label == "Not due" }.count)
    }

    @Test
    fun gstSplitsB2bFromB2cAndNetsCreditNotes() {
        val g = api.gstSummary("", "", "gstr1")
        assertEquals("gstr1", g.tab)
        // B2B holds the 708 invoice and the credit note as a negative 177; the walk-in party, set
        // up without a GSTIN, appears under B2C.
        assertEquals(listOf(708.0, -177.0), g.b2b.map { it.value })
        assertEquals(listOf("Walk-in"), g.b2c.map { it.party })
        // Taxable 600 + 300 − 150 = 750; tax 108 + 54 − 27 = 135, half of it CGST = 67.5; value
        // 708 + 354 − 177 = 885.
        assertEquals(750.0, g.taxable, 0.001)
        assertEquals(67.5, g.cgst, 0.001)
        assertEquals(885.0, g.value, 0.001)
        val hsn = g.hsn.single()
        // Quantity nets the same way, 4 + 2 − 1 = 5, all under the widget's one HSN.
        assertEquals("8471", hsn.hsn); assertEquals(5.0, hsn.qty, 0.001); assertEquals(135.0, hsn.tax, 0.001)
        assertEquals(750.0, g.gstr3b!!.taxable, 0.001)
        assertEquals(800.0, api.gstSummary("", "", "itc").itc!!.net!!.taxable, 0.001)
        // A period without supplies has no 3.1 row and no bills.
        val empty = api.gstSummary("2001-04-01", "2001-04-30", "gstr3b")
        assertEquals("gstr3b", empty.tab)
        assertNull(empty.gstr3b); assertNull(empty.itc)
    }

    @Test
    fun dashboardShowsTheMonthAndBalances() {
        val d = api.dashboard()
        // Month sales 708 + 354 = 1062 count the two invoices with tax and without the credit
        // note; receivable is 531 + 354 = 885.
        assertEquals(1062.0, d.salesMonth, 0.001)
        assertEquals(2, d.invoicesMonth)
        assertEquals(885.0, d.receivable, 0.001)
        assertEquals(944.0, d.payable, 0.001)
        // Only the bank opening; no voucher in these books touches Cash or the bank.
        assertEquals(5000.0, d.cashBank, 0.001)
    }

    @Test
    fun insightsSumMonthsCustomersAndRecentVouchers() {
        val i = api.insights()
        assertEquals(12, i.months.size)
        // The last of the 12 months is the current one, matched on the yyyy-MM prefix of today.
        assertEquals(b.today.toString().take(7), i.months.last().month)
        // 750 is taxable sales net of the credit note, unlike the dashboard's 1062.
        assertEquals(750.0, i.months.last().sales, 0.001)
        assertEquals(-50.0, i.totals.net, 0.001)
        // Bharat's 531 is 708 − 177, listed ahead of Walk-in's 354.
        assertEquals(listOf("Bharat Stores" to 531.0, "Walk-in" to 354.0), i.topCustomers.map { it.name to it.total })
        assertEquals(800.0, i.expenseGroups.single { it.name == "Purchase Accounts" }.total, 0.001)
        // The debit note, posted last of the five vouchers, comes first in recent.
        assertEquals(b.debitNote, i.recent.first().id)
    }
}

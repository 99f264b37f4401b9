/*
 * Drives the books API end to end: masters, invoices and their GST postings, cash and journal
 * vouchers, lists and registers, numbering, settings, logo, quotations and share links. JUnit
 * makes a new instance for each test, so each test gets its own TestServer and a freshly signed-in
 * company from the field initialisers. The helpers create ledgers, items, invoices and cash
 * vouchers through the API and look the new ids up by name. The checks compare postings as "side
 * ledger amount" strings, and read stock straight from the server's store through co.
 */
package com.solveria.books.server

import com.solveria.books.api.ApiException
import com.solveria.books.api.Bank
import com.solveria.books.api.CashVoucherRequest
import com.solveria.books.api.CreateVoucherRequest
import com.solveria.books.api.CreatedVoucher
import com.solveria.books.api.EditVoucherRequest
import com.solveria.books.api.JournalLine
import com.solveria.books.api.JournalVoucherRequest
import com.solveria.books.api.PrefixNext
import com.solveria.books.api.QuotationSaveRequest
import com.solveria.books.api.SaveItemRequest
import com.solveria.books.api.SaveLedgerRequest
import com.solveria.books.api.SaveSettingsRequest
import com.solveria.books.api.Settings
import com.solveria.books.api.Upi
import com.solveria.books.api.Voucher
import java.time.LocalDate
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The books API (masters, vouchers, settings, quotations, share links) through the app's ApiClient. */
@RunWith(RobolectricTestRunner::class)
class BooksApiTest {
    /**
     * Property order matters: the server must exist before api is taken from it and before
     * signInWithCompany runs.
     */
    private val t = TestServer()
    private val api = t.api
    // A company in Maharashtra (GSTIN 27…).
    private val companyId = t.signInWithCompany()
    /**
     * A getter, so each use reads the store again and sees stock moved by calls made since.
     */
    private val co get() = t.server.store.company(companyId)!!

    @After fun stop() = t.close()

    /**
     * Asserts that block throws ApiException with this status and returns its message. A block
     * that succeeds leaves e null and fails the first assertion.
     */
    private fun refused(status: Int, block: () -> Unit): String {
        val e = runCatching(block).exceptionOrNull()
        assertTrue("expected ApiException, got $e", e is ApiException)
        assertEquals(status, (e as ApiException).status)
        return e.message!!
    }

    /**
     * Picks the first ledger with exactly this name and throws NoSuchElementException if there is
     * none.
     */
    private fun ledgerId(name: String) = api.ledgers().first { it.name == name }.id

    /**
     * Defaults to a debtor with no state and no credit days. The id is then looked up by name,
     * because the save result is not used for it.
     */
    private fun ledger(name: String, group: String = "Sundry Debtors", state: String = "", creditDays: String = "0"): Int {
        api.saveLedger(SaveLedgerRequest(name = name, groupId = api.groups().first { it.name == group }.id, state = state, creditDays = creditDays))
        return ledgerId(name)
    }

    /**
     * Every item uses the seeded "Nos" unit and a sale rate of 100, and its GST rate defaults to
     * 18.
     */
    private fun item(name: String, gst: String = "18"): Int {
        api.saveItem(SaveItemRequest(name = name, gstRate = gst, saleRate = "100", unitId = api.units().first { it.symbol == "Nos" }.id))
        return api.items().first { it.name == name }.id
    }

    /**
     * Builds a one-line voucher from positional request arguments. The type defaults to SALES, and
     * nominal 0 leaves the income or expense ledger to the server's default, which these tests see
     * as Sales or Purchase.
     */
    private fun invoice(
        party: Int, item: Int, qty: String, rate: String, type: String = "SALES", disc: String = "0",
        place: String = "", ref: String = "", nominal: Int = 0, roundOff: Boolean = false,
    ): CreatedVoucher = api.createVoucher(
        CreateVoucherRequest(type, party, nominal, "", ref, place, roundOff, "", listOf(CreateVoucherRequest.Line(item, qty, rate, disc))),
    )

    /** A voucher's postings as "D Ledger 0.00" lines. */
    private fun postings(v: Voucher) = v.accounting.map { "${it.drCr} ${it.ledger} ${"%.2f".format(it.amount)}" }.toSet()

    /**
     * invoice stays 0 unless the receipt or payment should settle a given invoice.
     */
    private fun cash(type: String, from: Int, to: Int, amount: String, invoice: Int = 0) =
        api.createCashVoucher(CashVoucherRequest(type, from, to, amount, invoiceId = invoice))

    /**
     * Uses a bare OkHttpClient without the app's session, so pages are fetched as a visitor who is
     * not signed in. The response is closed by use, and the status code and body are returned as a
     * pair.
     */
    private fun fetch(url: String) =
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.code to it.body!!.string() }

    // ---------- masters ----------

    @Test
    fun ledgersSaveWithGroupNatureAndOpeningSide() {
        // The opening balance "1,250.50" has a grouping comma and is read as 1250.5. Side "C"
        // stores openingDr as 0, and the state Karnataka comes from the GSTIN because no state is
        // sent.
        val created = api.saveLedger(SaveLedgerRequest(
            name = "Ravi Stores", groupId = api.groups().first { it.name == "Sundry Creditors" }.id,
            openingBal = "1,250.50", side = "C", gstin = "29abcde1234f1z5", creditDays = "15",
        ))
        assertTrue(created.created)
        val id = ledgerId("Ravi Stores")
        val l = api.ledger(id)
        assertEquals("Sundry Creditors", l.groupName)
        assertEquals("Liabilities", l.nature)
        assertEquals(1250.5, l.openingBal, 0.001)
        assertEquals(0, l.openingDr)
        assertEquals(15, l.creditDays)
        assertEquals("Karnataka", l.state)

        // Passing the id updates the ledger in place, so created is false, and side "D" now stores
        // openingDr as 1.
        assertFalse(api.saveLedger(SaveLedgerRequest(id = id, name = "Ravi Stores", groupId = l.groupId, openingBal = "10", side = "D")).created)
        assertEquals(1, api.ledger(id).openingDr)
        // Ledger names are unique regardless of case, so "ravi stores" is refused.
        refused(400) { api.saveLedger(SaveLedgerRequest(name = "ravi stores", groupId = l.groupId)) }
    }

    @Test
    fun itemsUseTheSeededMasters() {
        // A new company comes with one stock group, one godown and units that include Kg and Nos.
        val groups = api.groups()
        assertEquals("Current Assets", groups.first { it.name == "Sundry Debtors" }.parent)
        assertEquals("General", api.stockGroups().single().name)
        assertEquals("Main Location", api.godowns().single().name)
        val kg = api.units().first { it.symbol == "Kg" }
        api.saveItem(SaveItemRequest(name = "Rice", hsn = "1006", gstRate = "5", saleRate = "62.50", unitId = kg.id, stockGroupId = api.stockGroups().single().id))
        val rice = api.item(api.items().single().id)
        assertEquals("Kg", rice.unit)
        assertEquals(5.0, rice.gstRate, 0.0)
        assertEquals(62.5, rice.saleRate, 0.0)
        // Item names are also unique regardless of case.
        refused(400) { api.saveItem(SaveItemRequest(name = "RICE")) }
    }

    @Test
    fun ledgersAndItemsInUseAreNotDeleted() {
        val party = ledger("Asha Traders")
        val soap = item("Soap")
        // One sale references both masters, so deleting either is refused with a message that
        // names it.
        invoice(party, soap, "1", "10")
        assertTrue(refused(400) { api.deleteLedger(party) }.contains("Asha Traders"))
        assertTrue(refused(400) { api.deleteItem(soap) }.contains("Soap"))

        // Masters that no voucher uses delete cleanly and drop out of the lists.
        val spare = ledger("Spare")
        assertTrue(api.deleteLedger(spare).deleted)
        assertTrue(api.deleteItem(item("Brush")).deleted)
        assertTrue(api.ledgers().none { it.name == "Spare" })
        assertEquals(listOf("Soap"), api.items().map { it.name })
    }

    // ---------- invoices ----------

    @Test
    fun saleWithinTheStateSplitsCgstAndSgst() {
        // The party is in Maharashtra, the same state as the company, so GST splits into CGST and
        // SGST of 9% each.
        val party = ledger("Mehta & Sons", state = "Maharashtra", creditDays = "30")
        val soap = item("Soap", "18")
        val before = co.stockQty(soap)
        // 2 × 500 less 10% = 900; GST 18% = 162.
        val created = invoice(party, soap, "2", "500", disc = "10")
        assertEquals("INV-1", created.number)
        val v = api.voucher(created.id)
        assertEquals(
            setOf("D Mehta & Sons 1062.00", "C Sales 900.00", "C Output CGST 81.00", "C Output SGST 81.00"),
            postings(v),
        )
        // The line amount is after discount, and editRate is the discounted unit rate, 500 less
        // 10% = 450.
        assertEquals(900.0, v.inventory.single().amount, 0.0)
        assertEquals(450.0, v.inventory.single().editRate, 0.0)
        // The due date is the voucher date plus the party's 30 credit days, and the unpaid balance
        // is the full 900 + 162 = 1062.
        assertEquals(LocalDate.parse(v.date).plusDays(30).toString(), v.dueDate)
        assertEquals(1062.0, v.settlement!!.balance, 0.0)
        assertEquals("Maharashtra", v.partyDetails!!.state)
        assertEquals("print.php?view=voucher&id=${v.id}", v.printUrl)
        assertEquals("print.php?view=invoice&id=${v.id}", v.invoiceUrl)
        // A sale takes its quantity out of stock.
        assertEquals(before - 2, co.stockQty(soap), 0.0)
    }

    @Test
    fun saleOutsideTheStateTakesIgstAndRoundsOff() {
        // A customer in Maharashtra, but the place of supply is Karnataka.
        val party = ledger("Mehta & Sons", state = "Maharashtra")
        val services = ledger("Service Income", group = "Direct Incomes")
        // 100.40 at 5% = 105.42, rounded to 105.
        val v = api.voucher(invoice(party, item("Repair", "5"), "1", "100.40", place = "Karnataka", nominal = services, roundOff = true).id)
        assertEquals(
            setOf("D Mehta & Sons 105.00", "C Service Income 100.40", "C Output IGST 5.02", "D Round Off 0.42"),
            postings(v),
        )
        assertEquals(105.0, v.settlement!!.total, 0.0)
    }

    @Test
    fun purchasesAndNotesPostTheirSidesAndMoveStock() {
        val supplier = ledger("Gujarat Mills", group = "Sundry Creditors", state = "Gujarat")
        val customer = ledger("Mehta & Sons", state = "Maharashtra")
        val soap = item("Soap", "18")
        // A purchase without ref is refused, and the message names the bill number. The same
        // purchase with ref set goes through.
        val msg = refused(400) { invoice(supplier, soap, "10", "100", type = "PURCHASE") }
        assertTrue(msg.contains("bill number"))

        // For purchases the supplier's state decides, even with a place of supply in Maharashtra.
        val bill = api.voucher(invoice(supplier, soap, "10", "100", type = "PURCHASE", place = "Maharashtra", ref = "GM/77").id)
        assertEquals(setOf("C Gujarat Mills 1180.00", "D Purchase 1000.00", "D Input IGST 180.00"), postings(bill))
        assertEquals(10.0, co.stockQty(soap), 0.0)

        // A debit note reverses the purchase sides on 2 × 100 (200 + 36 = 236) and takes 2 out of
        // stock. The credit note reverses the sale sides and puts 1 back, so 10 - 2 + 1 = 9.
        val debit = api.voucher(invoice(supplier, soap, "2", "100", type = "DEBIT_NOTE").id)
        assertEquals(setOf("D Gujarat Mills 236.00", "C Purchase 200.00", "C Input IGST 36.00"), postings(debit))
        val credit = api.voucher(invoice(customer, soap, "1", "100", type = "CREDIT_NOTE").id)
        assertEquals(setOf("C Mehta & Sons 118.00", "D Sales 100.00", "D Output CGST 9.00", "D Output SGST 9.00"), postings(credit))
        // Debit notes number in their own DN series.
        assertEquals("DN-1", debit.number)
        assertEquals(10.0 - 2 + 1, co.stockQty(soap), 0.0)
    }

    @Test
    fun editRepostsKeepingTheNumberAndDeleteReversesStock() {
        val party = ledger("Mehta & Sons", state = "Maharashtra")
        val soap = item("Soap", "18")
        val sales = ledgerId("Sales")
        // Buying 10 and then selling 4 leaves 6 in stock.
        invoice(ledger("Gujarat Mills", "Sundry Creditors"), soap, "10", "80", type = "PURCHASE", ref = "B1")
        val sale = invoice(party, soap, "4", "100")
        assertEquals(6.0, co.stockQty(soap), 0.0)

        // The edit replaces the lines: the quantity 1 reposts at 100 + 18 = 118, and stock returns
        // to 10 - 1 = 9.
        val edited = api.editVoucher(EditVoucherRequest(
            id = sale.id, ledgerId = party, incomeLedgerId = sales,
            lines = listOf(EditVoucherRequest.Line(itemId = soap, qty = "1", rate = "100")),
        ))
        // Editing keeps the voucher's number and type.
        assertEquals(sale.number to "SALES", edited.number to edited.type)
        assertEquals(setOf("D Mehta & Sons 118.00", "C Sales 100.00", "C Output CGST 9.00", "C Output SGST 9.00"), postings(api.voucher(sale.id)))
        assertEquals(9.0, co.stockQty(soap), 0.0)

        // Deleting the sale gives its quantity back, so stock is 10, and fetching it then gives
        // 404.
        assertTrue(api.deleteVoucher(sale.id).deleted)
        assertEquals(10.0, co.stockQty(soap), 0.0)
        refused(404) { api.voucher(sale.id) }
    }

    // ---------- cash, journal ----------

    @Test
    fun aReceiptSettlesPartOfAnInvoice() {
        val party = ledger("Mehta & Sons", state = "Maharashtra")
        val cashId = ledgerId("Cash")
        // The sale is 1000 + 18% = 1180, and a receipt of 500 linked to it leaves 680 open.
        val sale = invoice(party, item("Soap"), "1", "1000")
        val receipt = cash("RECEIPT", party, cashId, "500", invoice = sale.id)
        assertEquals(setOf("D Cash 500.00", "C Mehta & Sons 500.00"), postings(api.voucher(receipt.id)))

        val open = api.openInvoices(party, "SALES").single()
        assertEquals(Triple(1180.0, 500.0, 680.0), Triple(open.total, open.paid, open.balance))
        assertEquals(680.0, api.voucher(sale.id).settlement!!.balance, 0.0)
        // The status filter follows settlement: while 680 is open the invoice is listed as unpaid
        // and not as paid.
        assertEquals(listOf(sale.id), api.voucherList("SALES", "", "", "unpaid").rows.map { it.id })
        assertTrue(api.voucherList("SALES", "", "", "paid").rows.isEmpty())

        // Receiving the remaining 680 clears the balance, so the invoice leaves the open list and
        // shows as paid.
        val rest = cash("RECEIPT", party, cashId, "680", invoice = sale.id)
        assertTrue(api.openInvoices(party, "SALES").isEmpty())
        assertEquals(listOf(sale.id), api.voucherList("SALES", "", "", "paid").rows.map { it.id })
        // Deleting a receipt takes its settlement with it.
        api.deleteVoucher(rest.id)
        assertEquals(680.0, api.openInvoices(party, "SALES").single().balance, 0.0)
    }

    @Test
    fun aJournalMustBalance() {
        val rent = ledger("Rent", group = "Indirect Expenses")
        val cashId = ledgerId("Cash")
        fun journal(vararg legs: JournalLine) = api.createJournalVoucher(JournalVoucherRequest(lines = legs.toList()))
        // Debits of 100 against credits of 90 are refused, and so are two debit lines.
        refused(400) { journal(JournalLine(rent, "100", "D"), JournalLine(cashId, "90", "C")) }
        refused(400) { journal(JournalLine(rent, "100", "D"), JournalLine(cashId, "100", "D")) }
        // Journals number in their own JV series.
        val jv = journal(JournalLine(rent, "100", "D"), JournalLine(cashId, "100", "C"))
        assertEquals("JV-1", jv.number)

        api.editVoucher(EditVoucherRequest(id = jv.id, lines = listOf(
            EditVoucherRequest.Line(ledgerId = rent, amount = "250", side = "D"), EditVoucherRequest.Line(ledgerId = cashId, amount = "250", side = "C"),
        )))
        assertEquals(setOf("D Rent 250.00", "C Cash 250.00"), postings(api.voucher(jv.id)))
        // An edit that leaves a single unbalanced line is refused, so the 250/250 version stays.
        refused(400) { api.editVoucher(EditVoucherRequest(id = jv.id, lines = listOf(EditVoucherRequest.Line(ledgerId = rent, amount = "5", side = "D")))) }
    }

    // ---------- lists, registers, numbering ----------

    @Test
    fun listsFilterByTypeAndDateAndRegistersTotal() {
        val today = LocalDate.now()
        val cashId = ledgerId("Cash")
        val salary = ledger("Salaries", group = "Indirect Expenses")
        val supplier = ledger("Gujarat Mills", group = "Sundry Creditors", state = "Maharashtra")
        val customer = ledger("Mehta & Sons")
        // Dated two years back, so ranges that end today and start later leave it out.
        val old = api.createJournalVoucher(JournalVoucherRequest(date = today.minusYears(2).toString(),
            lines = listOf(JournalLine(salary, "5", "D"), JournalLine(cashId, "5", "C"))))
        // A journal saved with type SALARY is listed and totalled as a salary voucher, not as a
        // journal.
        val pay = api.createJournalVoucher(JournalVoucherRequest(type = "SALARY",
            lines = listOf(JournalLine(salary, "1000", "D"), JournalLine(cashId, "1000", "C"))))
        // The supplier is in the company's state, so the purchase is 1000 + 180 = 1180. The
        // payment of 500 against it leaves 680, and the receipt of 200 settles no invoice.
        val bill = invoice(supplier, item("Soap"), "1", "1000", type = "PURCHASE", ref = "B9")
        cash("PAYMENT", cashId, supplier, "500", invoice = bill.id)
        cash("RECEIPT", customer, cashId, "200")

        // The SALARY filter over the last 7 days returns only the salary voucher. Status "" and
        // "all" are both accepted here.
        assertEquals(listOf(pay.id), api.voucherList("SALARY", today.minusDays(7).toString(), today.toString(), "").rows.map { it.id })
        assertEquals(listOf(old.id), api.voucherList("JOURNAL", today.minusYears(3).toString(), today.toString(), "all").rows.map { it.id })
        // With no arguments the day book ends today and holds the four recent vouchers, leaving
        // out the two-year-old journal.
        val day = api.dayBook()
        assertEquals(today.toString(), day.to)
        assertEquals(4, day.rows.size)
        assertTrue(day.rows.none { it.id == old.id })

        // The payments register counts both cash vouchers, 200 in from the receipt and 500 out
        // from the payment.
        val payments = api.register("payments", "", "")
        assertEquals(listOf(2, 200.0, 500.0), listOf(payments.count, payments.in_total, payments.out_total))
        // The purchases register totals the bill, 1180 = 500 paid + 680 open.
        val purchases = api.register("purchases", "", "")
        assertEquals(listOf(1180.0, 500.0, 680.0), listOf(purchases.amount_total, purchases.paid_total, purchases.bal_total))
        // Only the SALARY voucher is counted as salary; the old journal is not.
        val salaries = api.register("salaries", "", "")
        assertEquals(1 to 1000.0, salaries.count to salaries.total)
    }

    @Test
    fun seriesPreviewWithoutUseAndRefuseGoingBack() {
        // nextNumber only previews, so asking twice gives INV-1 both times until an invoice is
        // saved.
        assertEquals("INV-1", api.nextNumber("SALES").number)
        assertEquals("INV-1", api.nextNumber("SALES").number)
        val party = ledger("Mehta & Sons")
        val soap = item("Soap")
        assertEquals("INV-1", invoice(party, soap, "1", "1").number)

        // Setting the next number to 10 stores last as 9, so the next invoice is S/10.
        val saved = api.saveSeries(mapOf("SALES" to PrefixNext("S/", 10)))
        assertEquals(9, saved.series.first { it.type == "SALES" }.last)
        assertEquals("S/10", invoice(party, soap, "1", "1").number)
        // Once S/10 is used, setting 10 again would go back and is refused with a message that
        // contains 10; the preview moves on to S/11.
        assertTrue(refused(400) { api.saveSeries(mapOf("SALES" to PrefixNext("S/", 10))) }.contains("10"))
        assertEquals("S/11", api.nextNumber("SALES").number)
    }

    // ---------- settings, logo ----------

    @Test
    fun settingsChangeOnlyTheSectionsSent() {
        // Each save sends only some sections, and the final read checks that the sections sent
        // earlier survive the later saves.
        api.saveSettings(SaveSettingsRequest(upi = Upi("acme@upi", "Acme"), terms = "Pay within 30 days."))
        val field = api.settings().extraFields.first()
        // The extra fields are saved back as the first field the server already lists, and the
        // IFSC is stored upper-cased.
        api.saveSettings(SaveSettingsRequest(bank = Bank("HDFC", "0123", "hdfc0000123", "Pune"), extra = listOf(field)))
        val p = api.settings().company
        // The state is cleared and comes back as Karnataka from the "29…" GSTIN, while the SALES
        // prefix keeps its default INV-.
        api.saveSettings(SaveSettingsRequest(company = p.copy(name = "Acme Retail", gstin = "29AAPFU0939F1ZV", state = "", stateCode = "")))

        val s = api.settings()
        assertEquals("acme@upi", s.upi.vpa)
        assertEquals("Pay within 30 days.", s.terms)
        assertEquals("HDFC0000123", s.bank.ifsc)
        assertEquals(listOf(field), s.extra)
        assertEquals("Acme Retail" to "Karnataka", s.company.name to s.company.state)
        assertEquals("INV-", s.series.first { it.type == "SALES" }.prefix)
        // The app reads UPI details under their usual key.
        assertEquals("acme@upi", Json { ignoreUnknownKeys = true }.decodeFromString<Settings>("""{"upi":{"vpa":"acme@upi"}}""").upi.vpa)
    }

    @Test
    fun logoUploadsReadsBackAndGoes() {
        // No logo exists at first. Uploaded bytes read back unchanged, removal restores null, and
        // a non-image content type is refused.
        assertNull(api.logo())
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        api.uploadLogo(png, "image/png")
        assertTrue(png.contentEquals(api.logo()))
        assertTrue(api.removeLogo().removed)
        assertNull(api.logo())
        refused(400) { api.uploadLogo(png, "text/plain") }
    }

    // ---------- quotations ----------

    @Test
    fun quotationsAreNumberedPricedAndNeverPosted() {
        val party = ledger("Mehta & Sons", state = "Maharashtra")
        val saved = api.saveQuotation(QuotationSaveRequest(ledgerId = party, validUntil = LocalDate.now().plusDays(15).toString(),
            lines = listOf(QuotationSaveRequest.Line(item("Soap", "18"), 3.0, 100.0))))
        assertEquals("QT-1" to "QUOTATION", saved.number to saved.type)
        val q = api.quotation(saved.id)
        assertEquals(listOf(300.0, 54.0, 354.0), listOf(q.totals.taxable, q.totals.tax, q.totals.total))
        assertEquals("Mehta & Sons", q.voucher.ledgerName)
        assertEquals(354.0, api.quotations().single().total, 0.0)
        // A quotation posts nothing: the day book stays empty, and the sales series still offers
        // INV-1 because quotations use their own QT series.
        assertTrue(api.dayBook().rows.isEmpty())
        assertEquals("INV-1", api.nextNumber("SALES").number)

        api.deleteQuotation(saved.id)
        assertTrue(api.quotations().isEmpty())
        refused(404) { api.quotation(saved.id) }
    }

    @Test
    fun aQuotationConvertsOnceIntoASalesInvoice() {
        val party = ledger("Mehta & Sons", state = "Maharashtra")
        val soap = item("Soap", "18")
        val q = api.saveQuotation(QuotationSaveRequest(ledgerId = party, lines = listOf(QuotationSaveRequest.Line(soap, 2.0, 250.0))))
        // 2 × 250 = 500, with CGST and SGST of 45 each, 590 in all.
        val inv = api.convertQuotation(q.id)
        assertEquals("SALES" to "INV-1", inv.type to inv.number)
        val v = api.voucher(inv.id)
        assertEquals(setOf("D Mehta & Sons 590.00", "C Sales 500.00", "C Output CGST 45.00", "C Output SGST 45.00"), postings(v))
        assertEquals(2.0, v.inventory.single().qty, 0.0)
        // Converting again returns the same invoice instead of a second one, so the day book holds
        // a single row.
        assertEquals(inv.id, api.convertQuotation(q.id).id)
        assertEquals(1, api.dayBook().rows.size)
    }

    // ---------- share links ----------

    @Test
    fun aVoucherLinkOpensWithoutSignInUntilRevoked() {
        val party = ledger("Mehta & Sons")
        val sale = invoice(party, item("Soap"), "1", "100")
        // No link exists until one is minted, and afterwards the link returned for the voucher
        // equals the minted one.
        assertNull(api.shareForVoucher(sale.id))
        val link = api.shareMint(sale.id)
        assertEquals(link, api.shareForVoucher(sale.id))
        val (code, page) = fetch(link.url)
        assertEquals(200, code)
        // The public page shows the invoice number and the party name with & escaped as &amp;.
        assertTrue(page.contains(sale.number) && page.contains("Mehta &amp; Sons"))

        // After revoking, the voucher has no link and the old URL gives 404.
        api.shareRevoke(link.id)
        assertNull(api.shareForVoucher(sale.id))
        assertEquals(404, fetch(link.url).first)
    }

    @Test
    fun aPartyPortalListsThatPartysInvoices() {
        val party = ledger("Mehta & Sons")
        val soap = item("Soap")
        val mine = invoice(party, soap, "1", "100")
        val other = invoice(ledger("Someone Else"), soap, "1", "100")
        // A party link opens a portal page that lists only that party's invoices.
        val link = api.shareMintParty(party)
        assertEquals(link, api.shareForLedger(party))
        val page = fetch(link.url).second
        assertTrue(page.contains(mine.number))
        assertFalse(page.contains(other.number))
        // Under the portal, /v/<id> opens the party's own invoice and gives 404 for another
        // party's.
        assertEquals(200, fetch("${link.url}/v/${mine.id}").first)
        assertEquals(404, fetch("${link.url}/v/${other.id}").first)
    }

    @Test
    fun aBundleMessageCarriesEachInvoiceLinkAndTheTotal() {
        val party = ledger("Mehta & Sons")
        val soap = item("Soap")
        val a = invoice(party, soap, "1", "100")
        val b = invoice(party, soap, "2", "100")
        // Blank from and to dates are passed. Bundling creates a share link for each invoice, so
        // shareForVoucher returns one afterwards, in the order of the ids given.
        val bundle = api.bundleMessage(listOf(a.id, b.id), "", "")
        assertEquals(2, bundle.count)
        val links = listOf(api.shareForVoucher(a.id)!!.url, api.shareForVoucher(b.id)!!.url)
        assertEquals(links, bundle.links.map { it.url })
        // The text must hold each number, each amount (100 + 18 = 118 and 200 + 36 = 236), their
        // total 354, and every link.
        for (s in listOf("INV-1", "INV-2", "₹118.00", "₹236.00", "Total: ₹354.00") + links) assertTrue(s, bundle.text.contains(s))
    }
}

/*
 * Tests every voucher type on the new-voucher screen. Each test sets up ledgers and items through
 * the API, then opens the Vouchers screen from the menu. It fills the form by choosing ledgers,
 * adding items and typing amounts, saves, and checks the saved voucher's number and postings.
 * After saving, `back` returns to the list so the next case can start a new voucher.
 */
package com.solveria.books.ui

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The new-voucher screen, reached from the vouchers list's "New voucher" for each type. */
@RunWith(RobolectricTestRunner::class)
class NewVoucherTest {
    private val app = AppRule()
    @get:Rule val chain: RuleChain = app.chain

    /** Opens the new-voucher screen of the vouchers tab [tab] and waits for its [title] and form (after the ledgers load). */
    private fun newVoucher(tab: String, title: String) {
        app.vouchersTab(tab)
        app.tapFab("New voucher")
        app.waitFor(title)
        app.waitFor("Voucher no.")
    }

    /** Taps the [index]th ledger field's "Change" and picks [label]. */
    private fun choose(index: Int, label: String) {
        // The "Change" buttons are counted in screen order: 0 is the party, 1 is the second ledger
        // of the voucher.
        app.compose.onAllNodesWithText("Change")[index].performClick()
        app.pickOption(label)
    }

    private fun addItem(name: String) {
        app.compose.onNodeWithText("Add item").performClick()
        app.pickOption(name)
    }

    private fun save() = app.tapFab("Save")
    private fun back() = app.compose.onNodeWithContentDescription("Back").performClick()
    /**
     * Asserts that no node with exactly this text exists at that moment. It does not wait.
     */
    private fun absent(text: String) = assertTrue(app.compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty())

    @Test fun saleOfTwoItemsSplitsGstByTheCustomersState() {
        app.newLedger("Ravi Stores", "Sundry Debtors", "Maharashtra")
        app.newLedger("Kumar Traders", "Sundry Debtors", "Karnataka")
        app.newItem("Widget", "18", "100")
        app.newItem("Gadget", "5", "200")
        app.openFromMenu("Vouchers")
        newVoucher("All", "New sales invoice")
        choose(0, "Ravi Stores")
        choose(1, "Sales")
        addItem("Widget")
        addItem("Gadget")
        // 300 taxable, 28 GST: in-state halves it.
        app.waitFor("CGST"); app.waitFor("SGST"); app.waitFor("₹328.00")
        // Widget 100 × 18% = 18 and Gadget 200 × 5% = 10 give 28. The customer shares the
        // company's state, Maharashtra, so it splits into CGST 14 and SGST 14, which is two
        // "₹14.00" nodes.
        assertEquals(2, app.compose.onAllNodesWithText("₹14.00").fetchSemanticsNodes().size)
        absent("IGST")
        // Changing only the party recomputes the tax. A Karnataka customer turns the 28 into one
        // IGST line.
        choose(0, "Kumar Traders")
        app.waitFor("IGST"); app.waitFor("₹28.00")
        absent("CGST")
        save()
        app.waitFor("Sales invoice INV-1")
        app.waitFor("Output IGST")
        // The customer is debited the full 300 + 28 = 328.
        app.waitFor("₹328.00 Dr")
    }

    @Test fun purchaseAndNotesPostOnTheirSide() {
        app.newLedger("Mehta Supplies", "Sundry Creditors", "Maharashtra")
        app.newLedger("Ravi Stores", "Sundry Debtors", "Maharashtra")
        app.newItem("Widget", "18", "100")
        app.openFromMenu("Vouchers")
        // tab, screen title, party, nominal ledger, saved title, the party's posting
        listOf(
            listOf("Purchase", "New purchase bill", "Mehta Supplies", "Purchase", "Purchase bill PUR-1", "₹118.00 Cr"),
            listOf("Credit note", "New credit note", "Ravi Stores", "Sales", "Credit note CN-1", "₹118.00 Cr"),
            listOf("Debit note", "New debit note", "Mehta Supplies", "Purchase", "Debit note DN-1", "₹118.00 Dr"),
        ).forEach { row ->
            val (tab, title, party, nominal, saved) = row
            // Each case posts one Widget at 100 + 18% = 118. Purchases and credit notes credit the
            // party, and debit notes debit it.
            newVoucher(tab, title)
            choose(0, party)
            choose(1, nominal)
            addItem("Widget")
            if (tab == "Purchase") {
                // A purchase without a reference is refused with a message. The reference is then
                // typed, and the voucher is saved a second time.
                save()
                app.waitFor("Enter the supplier's bill number (Reference) for this purchase.")
                app.textField("Supplier bill no. (Reference)").performTextInput("B-77")
            }
            save()
            app.waitFor(saved)
            app.waitFor(row[5])
            // Back leaves the saved voucher for the list, where the next row's newVoucher taps
            // "New voucher" again.
            back()
        }
    }

    @Test fun receiptSettlesTheInvoiceChosenForIt() {
        val ravi = app.newLedger("Ravi Stores", "Sundry Debtors", "Maharashtra")
        val inv = app.newSale(ravi, app.newItem("Widget", "18", "100"))
        app.openFromMenu("Vouchers")
        newVoucher("Receipt", "New receipt")
        choose(0, "Ravi Stores")
        choose(1, "Cash")
        app.compose.onNodeWithText("Choose").performClick()
        app.pickOption("INV-1")
        // The chosen invoice is shown with its 118 balance, and no amount is typed. The zero
        // balance asserted below shows the receipt settled all of it.
        app.waitFor("INV-1  ·  balance ₹118.00")
        save()
        app.waitFor("Receipt RCT-1")
        assertEquals(0.0, app.t.api.voucher(inv.id).settlement!!.balance, 0.0)
    }

    @Test fun paymentAndContraMoveAnAmountBetweenTwoLedgers() {
        app.newLedger("Mehta Supplies", "Sundry Creditors")
        app.newLedger("HDFC Bank", "Bank Accounts")
        app.openFromMenu("Vouchers")
        listOf(
            listOf("Payment", "New payment", "Mehta Supplies", "Payment PAY-1"),
            listOf("Contra", "New contra", "HDFC Bank", "Contra CTR-1"),
        ).forEach { (tab, title, to, saved) ->
            newVoucher(tab, title)
            choose(0, "Cash")
            choose(1, to)
            // Payment and contra take one amount. It shows as 500 Dr on one ledger and 500 Cr on
            // the other.
            app.textField("Amount").performTextInput("500")
            save()
            app.waitFor(saved)
            app.waitFor("₹500.00 Dr"); app.waitFor("₹500.00 Cr")
            back()
        }
    }

    @Test fun journalIsRefusedUntilItBalances() {
        app.newLedger("Rent", "Indirect Expenses")
        app.openFromMenu("Vouchers")
        newVoucher("Journal", "New journal")
        // Both picks use index 0. Once the first line has a ledger, its button no longer reads
        // "Choose ledger", so index 0 then points at the second line.
        app.compose.onAllNodesWithText("Choose ledger")[0].performClick()
        app.pickOption("Rent")
        app.compose.onAllNodesWithText("Choose ledger")[0].performClick()
        app.pickOption("Cash")
        app.textField("Amount", 0).performTextInput("100")
        app.textField("Amount", 1).performTextInput("90")
        save()
        // Debit 100 against credit 90 is refused with both totals in the message. Making the
        // second amount 100 lets it save as JV-1.
        app.waitFor("Debits (100.00) and credits (90.00) must be equal.")
        app.textField("Amount", 1).performTextReplacement("100")
        save()
        app.waitFor("Journal JV-1")
    }

    @Test fun draftIsKeptOnLeavingAndRestored() {
        app.newLedger("Ravi Stores", "Sundry Debtors", "Maharashtra")
        app.newItem("Widget", "18", "100")
        app.openFromMenu("Vouchers")
        newVoucher("All", "New sales invoice")
        choose(0, "Ravi Stores")
        addItem("Widget")
        // Leaving the unsaved form keeps a draft. The next "New voucher" asks to restore it, and
        // restoring brings back the party, the item and the 118 total.
        back()
        app.tapFab("New voucher")
        app.waitFor("Restore your draft?")
        app.compose.onNodeWithText("Restore").performClick()
        app.waitFor("Ravi Stores")
        app.waitFor("Widget")
        app.waitFor("₹118.00")
    }
}

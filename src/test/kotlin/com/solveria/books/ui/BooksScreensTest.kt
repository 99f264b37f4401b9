/*
 * Runs the books screens against the in-process server. Each test posts its vouchers through the
 * API first, then opens a screen from the sidebar and waits for the expected texts. `open` limits
 * its click to the navigation drawer, because the dashboard shows some of the same labels.
 */
package com.solveria.books.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.solveria.books.api.CashVoucherRequest
import com.solveria.books.api.CreateVoucherRequest
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The day book and the payments, purchases and salaries registers, on vouchers posted through the API. */
@RunWith(RobolectricTestRunner::class)
class BooksScreensTest {
    private val app = AppRule()
    /**
     * The chain starts the rule's server before the compose rule launches the activity, so the
     * app's first calls find a server and a signed-in session.
     */
    @get:Rule val chain: RuleChain = app.chain
    /**
     * This is a getter, not a stored value, because `t` is lateinit and only set in the rule's
     * `before`. Reading it while the class is built would throw.
     */
    private val api get() = app.t.api

    /** Picks [label] in the sidebar (the dashboard has a "Day book" card of its own). */
    private fun open(label: String) {
        app.compose.onNodeWithContentDescription("Menu").performClick()
        app.waitFor(label)
        // The drawer is told apart by its pane title, so the same label elsewhere on screen is not
        // clicked.
        app.compose.onNode(hasText(label) and hasAnyAncestor(SemanticsMatcher.expectValue(SemanticsProperties.PaneTitle, "Navigation menu")))
            .performClick()
    }

    /** A purchase of 10 widgets at 100 + 18% GST (1180) from Supreme Supplies. */
    private fun purchase(supplier: Int): Int {
        val widget = app.newItem("Widget", "18", "150")
        // One line of 10 at 100 gives 1000 taxable. Widget's 18% adds 180, so the bill is 1180,
        // which the Purchases register later shows.
        return api.createVoucher(CreateVoucherRequest("PURCHASE", supplier, reference = "B-77", lines = listOf(CreateVoucherRequest.Line(widget, "10", "100")))).id
    }

    @Test fun dayBookListsTheVouchersAndOpensOne() {
        purchase(app.newLedger("Supreme Supplies", "Sundry Creditors"))
        open("Day book")
        app.waitFor("Supreme Supplies").performClick()
        app.waitFor("Purchase bill PUR-1")
    }

    @Test fun registersShowTheirRowsAndTotals() {
        val supplier = app.newLedger("Supreme Supplies", "Sundry Creditors")
        val customer = app.newLedger("Bharat Stores", "Sundry Debtors")
        val cash = api.ledgers().first { it.name == "Cash" }.id
        val bill = purchase(supplier)
        // Paying 500 against the bill leaves it due 1180 − 500 = 680.
        api.createCashVoucher(CashVoucherRequest("PAYMENT", cash, supplier, "500", invoiceId = bill))
        api.createCashVoucher(CashVoucherRequest("RECEIPT", customer, cash, "300"))
        val ravi = app.newLedger("Ravi Kumar", "Staff")
        // YearMonth's text form is year-month, the month key both payroll calls take.
        val month = YearMonth.now().toString()
        api.payrollSave(month, mapOf("$ravi" to "20000"), emptyMap(), cash, 0)
        api.payrollBook(month, listOf(ravi), LocalDate.now().toString(), cash, 0)

        open("Payments")
        // The Payments register counts the receipt and the payment together. It nets them as 300
        // received − 500 paid out = −200.
        app.waitFor("2 payments")
        app.waitFor("Bharat Stores")
        app.waitFor("Received"); app.waitFor("₹300.00")
        app.waitFor("Paid out"); app.waitFor("₹500.00")
        app.waitFor("-₹200.00")

        open("Purchases")
        app.waitFor("1 bill")
        app.waitFor("Supreme Supplies")
        app.waitFor("₹1,180.00")
        app.waitFor("due ₹680.00")

        open("Salaries")
        app.waitFor("1 salary entry")
        app.waitFor("Ravi Kumar")
        // The salary saved for Ravi and booked today shows as one entry of 20,000.
        app.waitFor("₹20,000.00")
    }
}

package com.solveria.books.ui

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import com.solveria.books.api.QuotationSaveRequest
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Quotations: written in the editor, opened, turned into an invoice, deleted. */
@RunWith(RobolectricTestRunner::class)
class QuotationsTest {
    private val app = AppRule()
    @get:Rule val chain: RuleChain = app.chain
    private val api get() = app.t.api

    /** Bharat Stores (a customer) and a Widget at 150 + 18% GST; returns their ids. */
    private fun masters() = app.newLedger("Bharat Stores", "Sundry Debtors") to app.newItem("Widget", "18", "150")

    @Test fun savedQuotationOpensAndBecomesAnInvoice() {
        masters()
        app.openFromMenu("Quotations")
        app.waitFor("No quotations yet")
        // Floating buttons clear their label's semantics, so the label is found in the unmerged tree.
        app.compose.onNodeWithText("New quotation", useUnmergedTree = true).performClick()
        app.waitFor("Choose a party…").performClick()
        app.waitFor("Bharat Stores").performClick()
        app.waitFor("Add item").performClick()
        app.waitFor("Widget").performClick()
        app.compose.onNodeWithText("Save", useUnmergedTree = true).performClick()
        // The saved quotation opens: 150 + 27 GST.
        app.waitFor("QT-1")
        app.waitFor("₹177.00")
        app.waitFor("Open invoice").performClick()
        app.waitFor("Sales invoice INV-1")
        app.waitFor("₹177.00")
    }

    @Test fun quotationOpenedFromTheListIsDeleted() {
        val (party, item) = masters()
        api.saveQuotation(QuotationSaveRequest(ledgerId = party, lines = listOf(QuotationSaveRequest.Line(item, 2.0, 150.0))))
        app.openFromMenu("Quotations")
        app.waitFor("QT-1").performClick()
        app.waitFor("₹354.00")
        app.compose.onNodeWithContentDescription("Delete").performClick()
        app.waitFor("Delete this quotation?")
        app.compose.onNodeWithText("Delete").performClick()
        app.waitFor("No quotations yet")
        assertTrue(api.quotations().isEmpty())
    }
}

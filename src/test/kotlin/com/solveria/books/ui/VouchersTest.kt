/*
 * AppRule extensions shared by the voucher tests come first, then VouchersTest, which seeds sales
 * through the API and drives the vouchers list and invoice view. Each test makes a customer and a
 * widget, posts one-line sales, and opens the list from the menu. INV and RCT numbers follow the
 * order in which the vouchers are created. The checks combine screen texts, the next intent
 * started from the application shadow, the clipboard, and API reads after each UI action.
 */
package com.solveria.books.ui

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.solveria.books.api.CashVoucherRequest
import com.solveria.books.api.CreateVoucherRequest
import com.solveria.books.api.CreatedVoucher
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Steps shared by the voucher screen tests (VouchersTest, NewVoucherTest); the general ones are in AppRule.kt.

/** A sales invoice of one line (qty 1 at 100) made through the API. */
internal fun AppRule.newSale(party: Int, item: Int, date: String = ""): CreatedVoucher =
    t.api.createVoucher(CreateVoucherRequest("SALES", party, date = date, roundOff = false,
        lines = listOf(CreateVoucherRequest.Line(item, "1", "100"))))

/**
 * Matches the text exactly in the merged tree, so a longer text containing it does not keep the
 * wait going; fails after 10 seconds.
 */
internal fun AppRule.waitGone(text: String) =
    compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/** Picks a type tab of the vouchers list (scrolled into view first). */
internal fun AppRule.vouchersTab(name: String) = waitFor(name).performScrollTo().performClick()

/** Taps a floating action button by its text (the button clears its text from the merged tree). */
internal fun AppRule.tapFab(text: String) = compose.onNodeWithText(text, useUnmergedTree = true).performClick()

/** The [index]th text field labelled [label]. */
internal fun AppRule.textField(label: String, index: Int = 0) = compose.onAllNodes(hasText(label) and hasSetTextAction())[index]

/** The vouchers list and what opens from it: the invoice view (settlement, share link, duplicate, delete), edit, bundle. */
@RunWith(RobolectricTestRunner::class)
class VouchersTest {
    private val app = AppRule()
    @get:Rule val chain: RuleChain = app.chain
    private val api get() = app.t.api

    /**
     * With roundOff off, each newSale of this widget comes to 100 + 18 = 118.
     */
    private fun customerWithWidget() = app.newLedger("Ravi Stores", "Sundry Debtors", "Maharashtra") to app.newItem("Widget", "18", "100")

    /** Opens the vouchers list and from it invoice INV-1. */
    private fun openFirstInvoice() {
        app.openFromMenu("Vouchers")
        app.waitFor("INV-1").performClick()
        app.waitFor("Sales invoice INV-1")
    }

    @Test fun filtersByTypeRangeAndStatusThenOpensAVoucher() {
        val (ravi, widget) = customerWithWidget()
        app.newSale(ravi, widget)
        val paid = app.newSale(ravi, widget)
        // A date one year back always falls in the previous financial year, so this becomes INV-3
        // yet stays out of the current year's list.
        app.newSale(ravi, widget, LocalDate.now().minusYears(1).toString())
        val cash = api.ledgers().first { it.name == "Cash" }.id
        // A receipt of 118 settles the second sale in full, which makes INV-2 the paid one and
        // adds RCT-1.
        api.createCashVoucher(CashVoucherRequest("RECEIPT", ravi, cash, "118", invoiceId = paid.id))

        app.openFromMenu("Vouchers")
        // All types of this financial year.
        app.waitFor("RCT-1"); app.waitFor("INV-2"); app.waitFor("INV-1")
        // Checked once, after the other numbers are shown, so the list has loaded when INV-3's
        // absence is tested.
        assertTrue(app.compose.onAllNodesWithText("INV-3").fetchSemanticsNodes().isEmpty())
        app.vouchersTab("Sales")
        app.waitGone("RCT-1")
        app.waitFor("Unpaid").performClick()
        app.waitGone("INV-2"); app.waitFor("INV-1")
        app.waitFor("Paid").performClick()
        app.waitGone("INV-1"); app.waitFor("INV-2")
        app.waitFor("Last FY").performClick()
        // The Paid filter still holds, and last year's one invoice is unpaid.
        app.waitFor("No paid invoices")
        app.waitFor("Unpaid").performClick()
        app.waitFor("INV-3").performClick()
        app.waitFor("Sales invoice INV-3")
    }

    @Test fun picksInvoicesAndSendsThemAsOneMessage() {
        val (ravi, widget) = customerWithWidget()
        // Three sales make INV-1 to INV-3; INV-2 is left unpicked.
        repeat(3) { app.newSale(ravi, widget) }
        app.openFromMenu("Vouchers")
        app.vouchersTab("Sales")
        app.compose.onNodeWithContentDescription("Pick invoices").performClick()
        app.waitFor("INV-1").performClick()
        app.waitFor("INV-3").performClick()
        app.waitFor("2 picked")
        app.compose.onNodeWithContentDescription("Send the picked invoices").performClick()

        val shadow = shadowOf(RuntimeEnvironment.getApplication())
        // The message comes from the server on IO; the main looper runs its answer.
        app.compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); shadow.peekNextStartedActivity() != null }
        val chooser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, "INV-1" in text && "INV-3" in text && "INV-2" !in text)
        // 2 × 118 = 236.
        assertTrue(text, "Total: ₹236.00 for 2 invoices." in text)
    }

    @Test fun invoiceShowsSettlementAndRecordsAReceiptAgainstIt() {
        val (ravi, widget) = customerWithWidget()
        app.newSale(ravi, widget)
        openFirstInvoice()
        app.waitFor("Balance due")
        app.waitFor("Record receipt").performClick()
        // The receipt starts from the customer, against this invoice, for what is due.
        app.waitFor("New receipt")
        // 118 due: 100 plus 18% GST, with no rounding.
        app.waitFor("INV-1  ·  balance ₹118.00")
        // The second Change button on the form opens the choice from which Cash is picked.
        app.compose.onAllNodesWithText("Change")[1].performClick()
        app.pickOption("Cash")
        app.tapFab("Save")
        app.waitFor("Receipt RCT-1")
        app.compose.onNodeWithContentDescription("Back").performClick()
        app.waitFor("Sales invoice INV-1")
        // Nothing is left due after the full receipt.
        app.waitFor("₹0.00")
        // Record receipt goes away once the balance is zero.
        app.waitGone("Record receipt")
    }

    @Test fun shareLinkIsMadeCopiedOpenedAndRevoked() {
        val (ravi, widget) = customerWithWidget()
        val inv = app.newSale(ravi, widget)
        openFirstInvoice()
        app.waitFor("Share invoice link").performClick()
        app.waitFor("/s/", substring = true)
        // The link read back from the API must be the one shown on screen.
        val url = api.shareForVoucher(inv.id)!!.url
        app.waitFor(url)

        app.compose.onNodeWithText("Copy").performClick()
        val clip = app.compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(url, clip.getItemAt(0).text.toString())

        app.compose.onNodeWithText("Open").performClick()
        // Read without waiting, so the Open tap must start the activity during the click itself.
        val view = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(url, view.dataString)

        app.compose.onNodeWithText("Revoke").performClick()
        // Revoke appears both on the screen and in the confirmation, so the dialog's button is
        // chosen by its dialog ancestor.
        app.compose.onNode(hasText("Revoke") and hasAnyAncestor(isDialog())).performClick()
        app.waitFor("Share invoice link")
        // After revoking, the API has no share link for the voucher.
        assertNull(api.shareForVoucher(inv.id))
    }

    @Test fun duplicateStartsALikeVoucherAndDeleteRemovesIt() {
        val (ravi, widget) = customerWithWidget()
        app.newSale(ravi, widget)
        openFirstInvoice()
        app.compose.onNodeWithContentDescription("New voucher like this").performClick()
        app.waitFor("New sales invoice")
        app.waitFor("Ravi Stores")
        app.compose.onNodeWithContentDescription("Back").performClick()

        app.waitFor("Sales invoice INV-1")
        app.compose.onNodeWithContentDescription("Delete").performClick()
        app.compose.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        app.waitFor("No vouchers yet")
        // The API list is read back and must have no rows.
        assertTrue(api.voucherList("", "", "", "").rows.isEmpty())
    }

    @Test fun editRepostsAChangedLineAndBackAsksBeforeDiscarding() {
        val (ravi, widget) = customerWithWidget()
        val inv = app.newSale(ravi, widget)
        openFirstInvoice()
        app.compose.onNodeWithContentDescription("Edit").performClick()
        app.waitFor("Edit sales invoice")
        app.waitFor("Widget")
        // Qty 3 gives 3 × 100 = 300 plus 54 GST, i.e. 354.
        app.textField("Qty").performTextReplacement("3")
        app.compose.onNodeWithContentDescription("Back").performClick()
        app.waitFor("Discard changes?")
        // Cancel keeps the editor open with the changed quantity, ready to save.
        app.compose.onNodeWithText("Cancel").performClick()
        app.tapFab("Save changes")
        // Back on the invoice, re-posted: 3 × 100 + 18% GST.
        app.waitFor("Sales invoice INV-1")
        app.waitFor("₹354.00 Dr")

        app.compose.onNodeWithContentDescription("Edit").performClick()
        app.waitFor("Widget")
        app.textField("Qty").performTextReplacement("5")
        app.compose.onNodeWithContentDescription("Back").performClick()
        // Discarding drops the change to 5 without saving it.
        app.waitFor("Discard").performClick()
        app.waitFor("Sales invoice INV-1")
        // The server still holds quantity 3; the zero tolerance demands an exact match.
        assertEquals(3.0, api.voucher(inv.id).inventory.single().qty, 0.0)
    }
}

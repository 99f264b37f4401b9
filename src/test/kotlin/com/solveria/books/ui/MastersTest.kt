/*
 * Tests the masters screens. Ledgers and items are created, renamed and deleted through the UI,
 * and each result is checked against the server's API. `ledgerAction` finds a row's menu by the
 * ledger's position in the API's list. `saveForm` types a name and waits for the form to close.
 * Some fixtures are posted straight through the API, such as a sale that makes a ledger
 * undeletable.
 */
package com.solveria.books.ui

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.solveria.books.api.CreateVoucherRequest
import com.solveria.books.api.SaveItemRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Masters: ledgers and items made, changed and deleted; the other lists; a party's portal link. */
@RunWith(RobolectricTestRunner::class)
class MastersTest {
    private val app = AppRule()
    @get:Rule val chain: RuleChain = app.chain
    private val api get() = app.t.api

    /** Opens the row menu of ledger [name] (rows follow the server's order) and picks [action]. */
    private fun ledgerAction(name: String, action: String) {
        // Waiting for the row first makes sure the list has loaded before the "Actions" icons are
        // counted.
        app.waitFor(name)
        // The index comes from the API's list. This relies on the screen showing every ledger in
        // that order, each with exactly one "Actions" icon.
        val index = api.ledgers().indexOfFirst { it.name == name }
        app.compose.onAllNodesWithContentDescription("Actions")[index].performClick()
        app.waitFor(action).performClick()
    }

    private fun saveForm(name: String) {
        // Replacement, not input, so an edit form's prefilled name is overwritten rather than
        // appended to.
        app.waitFor("Name").performTextReplacement(name)
        // Floating buttons clear their label's semantics, so the label is found in the unmerged tree.
        app.compose.onNodeWithText("Save", useUnmergedTree = true).performClick()
        // The form closes once the server has saved.
        app.compose.waitUntil(10_000) { app.compose.onAllNodesWithText("Save", useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun ledgerIsMadeChangedAndDeletedButNotWhileUsed() {
        val used = app.newLedger("Bharat Stores", "Sundry Debtors")
        api.saveItem(SaveItemRequest(name = "Widget", saleRate = "100", unitId = api.units().first().id))
        // Posting one sale to Bharat Stores is what makes its delete fail at the end with "used in
        // 1 voucher".
        api.createVoucher(CreateVoucherRequest("SALES", used, lines = listOf(CreateVoucherRequest.Line(api.items().single().id, "1", "100"))))
        app.openFromMenu("Masters")
        app.waitFor("Bharat Stores")
        app.compose.onNodeWithText("New ledger", useUnmergedTree = true).performClick()
        app.waitFor("Under group").performClick()
        // The group picker lists the groups. Choosing Sundry Creditors is checked against the
        // saved ledger's groupName below.
        app.waitFor("Sundry Creditors").performClick()
        saveForm("Supreme Supplies")
        app.waitFor("Supreme Supplies")
        assertEquals("Sundry Creditors", api.ledgers().single { it.name == "Supreme Supplies" }.groupName)

        ledgerAction("Supreme Supplies", "✎  Edit")
        app.waitFor("Edit ledger")
        saveForm("Supreme Traders")
        app.waitFor("Supreme Traders")

        ledgerAction("Supreme Traders", "🗑  Delete")
        // Text matching is exact by default, so this hits the confirm button and not the menu
        // entry with its icon prefix.
        app.compose.onNodeWithText("Delete").performClick()
        app.compose.waitUntil(10_000) { app.compose.onAllNodesWithText("Supreme Traders").fetchSemanticsNodes().isEmpty() }
        // startsWith covers both names, so neither the created ledger nor the renamed one remains.
        assertTrue(api.ledgers().none { it.name.startsWith("Supreme") })

        ledgerAction("Bharat Stores", "🗑  Delete")
        app.compose.onNodeWithText("Delete").performClick()
        // A refused delete leaves the row and shows the server's reason.
        app.waitFor("Not deleted")
        app.waitFor("Bharat Stores is used in 1 voucher or quotation and can't be deleted.")
    }

    @Test fun itemIsMadeChangedAndDeleted() {
        app.openFromMenu("Masters")
        app.waitFor("Stock Items").performClick()
        app.waitFor("No stock items")
        app.compose.onNodeWithText("New item", useUnmergedTree = true).performClick()
        app.waitFor("New item")
        // The form's GST rate goes through as the number 18.0, compared with no tolerance.
        app.compose.onNodeWithText("GST rate %").performTextReplacement("18")
        saveForm("Widget")
        app.waitFor("Widget")
        assertEquals(18.0, api.items().single().gstRate, 0.0)

        // Only one item exists, so there is a single "Edit" icon and no index is needed.
        app.compose.onNodeWithContentDescription("Edit").performClick()
        app.waitFor("Edit item")
        saveForm("Gadget")
        app.waitFor("Gadget")

        app.compose.onNodeWithContentDescription("Delete").performClick()
        app.waitFor("Delete Gadget?")
        app.compose.onNodeWithText("Delete").performClick()
        app.waitFor("No stock items")
        assertTrue(api.items().isEmpty())
    }

    /**
     * Nothing is created here. The units, groups, stock groups and godowns shown come with a new
     * company on the server.
     */
    @Test fun listsShowUnitsGroupsStockGroupsAndGodowns() {
        app.openFromMenu("Masters")
        app.waitFor("Units").performClick()
        app.waitFor("Kg  ·  Kilograms")
        app.waitFor("Groups").performClick()
        app.waitFor("Loans & Advances")
        app.waitFor("Stock Groups").performClick()
        app.waitFor("General")
        app.waitFor("Godowns").performClick()
        app.waitFor("Main Location")
    }

    @Test fun partyPortalLinkIsMade() {
        val id = app.newLedger("Bharat Stores", "Sundry Debtors")
        app.openFromMenu("Masters")
        ledgerAction("Bharat Stores", "🔗  Portal link")
        app.waitFor("Portal for Bharat Stores")
        app.waitFor("Make portal link").performClick()
        app.waitFor("Revoke")
        // The link shown must equal the URL the server holds for this ledger's share, which exists
        // only after "Make portal link".
        app.waitFor(api.shareForLedger(id)!!.url)
    }
}

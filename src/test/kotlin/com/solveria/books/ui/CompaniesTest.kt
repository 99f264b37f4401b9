package com.solveria.books.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.viewModelScope
import com.solveria.books.api.ApiException
import com.solveria.books.api.CompanyProfile
import com.solveria.books.widget.WidgetStore
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The company switcher (create, edit, team) reached from the drawer, and signing out from the drawer. */
@RunWith(RobolectricTestRunner::class)
class CompaniesTest {
    private val app = AppRule()
    @get:Rule val chain: RuleChain = app.chain

    /** The icon [description] in the list row of company [name], once the row shows. */
    private fun rowAction(name: String, description: String): SemanticsNodeInteraction {
        val m = hasContentDescription(description) and hasAnyAncestor(hasText(name))
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        return app.compose.onNode(m)
    }

    /** Material's extended button keeps its label out of the merged tree, so it is found in the unmerged one. */
    private fun fab(label: String) {
        val m = hasText(label)
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(m, useUnmergedTree = true).performClick()
    }

    /** Waits until nothing the view model launched is still running. */
    private fun settled() = app.compose.waitUntil(10_000) { app.compose.waitForIdle(); app.vm.viewModelScope.coroutineContext[Job]!!.children.none() }

    @Test fun switchesCompanyFromTheDrawer() {
        val id = app.t.api.createCompany(CompanyProfile(name = "Bharat Exports", gstin = "29AAACB1234C1Z5")).company!!.id
        app.openFromMenu("Switch company")
        app.waitFor("Bharat Exports").performClick()
        app.waitFor("Sales this month", substring = true)
        assertEquals(id, app.t.session.companyId)
        app.compose.onNodeWithContentDescription("Menu").performClick()
        // The drawer's header names the company now in use.
        app.waitFor("GSTIN 29AAACB1234C1Z5", substring = true)
        app.waitFor("Bharat Exports")
    }

    @Test fun switchingCompanyDropsTheOldCompanysRegistersAndLateResults() {
        val other = app.t.api.createCompany(CompanyProfile(name = "Bharat Exports")).company!!
        app.waitFor("Sales this month", substring = true)
        app.vm.loadRegister("purchases")
        settled()
        assertNotNull(app.vm.registers.value["purchases"]?.data)
        // The old company's dashboard is answered only after the switch.
        val asked = CountDownLatch(1)
        val answer = CountDownLatch(1)
        val dashboard = app.t.server.apis.getValue("dashboard")
        app.t.server.apis["dashboard"] = { c -> asked.countDown(); answer.await(); dashboard(c) }
        app.vm.loadDashboard()
        asked.await()
        app.vm.chooseCompany(other)
        answer.countDown()
        settled()
        assertTrue(app.vm.registers.value.isEmpty())
        assertNull(app.vm.dashboard.value.data)
        assertNull(WidgetStore.load(app.compose.activity))
    }

    @Test fun createsACompanyWhoseStateComesFromItsGstinThenEditsIt() {
        app.openFromMenu("Switch company")
        fab("New company")
        app.waitFor("Company name").performTextInput("Karnataka Mills")
        app.compose.onNodeWithText("GSTIN").performTextInput("29aaack1234a1z5")
        // A second tap while the create runs makes no second company (single below).
        app.compose.onNode(hasText("Create"), useUnmergedTree = true).performTouchInput { click(); click() }
        val edit = rowAction("Karnataka Mills", "Edit")
        val made = app.t.api.companies().companies.single { it.name == "Karnataka Mills" }
        assertEquals("29AAACK1234A1Z5", made.gstin)
        assertEquals("Karnataka", made.state)
        assertEquals("29", made.stateCode)

        edit.performClick()
        // The form shows the state the server filled in from the GSTIN.
        app.waitFor("Karnataka")
        app.compose.onNodeWithText("Company name").performTextReplacement("Karnataka Mills Pvt")
        fab("Save")
        rowAction("Karnataka Mills Pvt", "Edit")
        assertEquals("Karnataka Mills Pvt", app.t.api.company(made.id).name)
    }

    @Test fun invitesARoleChangesItAndRemovesTheMember() {
        val companyId = app.t.session.companyId
        app.openFromMenu("Switch company")
        rowAction("Acme Traders", "Team").performClick()
        app.waitFor("Nobody else works on these books yet.")
        app.compose.onNodeWithText("Email").performTextInput("clerk@example.com")
        app.compose.onNodeWithText("Accountant").performClick()
        app.compose.onNodeWithText("Invite").performClick()
        app.waitFor("Generated password")
        val shown = app.compose.onAllNodes(hasAnyAncestor(isDialog())).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
            .single { it != "Generated password" && it != "Done" }
        // The shown password is the new account's: it signs in.
        assertEquals("clerk@example.com", app.t.api.login("clerk@example.com", shown).user.email)
        app.inDialog("Done").performClick()
        app.waitFor("Account created for clerk@example.com.")
        assertTrue(app.compose.onAllNodes(hasText("Generated password")).fetchSemanticsNodes().isEmpty())
        assertEquals("accountant", app.t.api.team(companyId).members.single().role)

        app.compose.onNodeWithContentDescription("Change role").performClick()
        // The picker's list is taller than the dialog lets it be.
        app.pickOption("viewer")
        app.waitFor("Role updated.")
        // A reload asked for while one runs is dropped, so the one after the role change must land first.
        app.waitLoaded { team.value.loading }
        assertEquals("viewer", app.t.api.team(companyId).members.single().role)

        app.compose.onNode(hasText("Remove") and !hasAnyAncestor(isDialog())).performClick()
        app.inDialog("Remove").performClick()
        app.waitFor("clerk@example.com removed.")
        app.waitFor("Nobody else works on these books yet.")
        assertTrue(app.t.api.team(companyId).members.isEmpty())
    }

    @Test fun signOutWithTheServerGoneStillClearsTheWidget() {
        app.waitFor("Sales this month", substring = true)
        settled()
        assertNotNull(WidgetStore.load(app.compose.activity))
        app.t.close()
        app.vm.signOut()
        settled()
        assertNull(WidgetStore.load(app.compose.activity))
    }

    @Test fun signsOutFromTheDrawer() {
        app.waitFor("Sales this month", substring = true)
        val token = app.t.session.token
        app.openFromMenu("Sign out")
        app.waitFor("Sign in to your books")
        assertNull(app.t.session.token)
        // The server no longer takes the old token either.
        app.t.session.token = token
        val refused = runCatching { app.t.api.companies() }.exceptionOrNull()
        assertEquals(401, (refused as ApiException).status)
    }
}

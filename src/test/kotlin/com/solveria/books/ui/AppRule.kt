package com.solveria.books.ui

import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.solveria.books.MainActivity
import com.solveria.books.api.SaveItemRequest
import com.solveria.books.api.SaveLedgerRequest
import com.solveria.books.server.TestServer
import java.io.File
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain

/**
 * UI test fixture: the in-process server with one user, and MainActivity started against it.
 * With [company] the user is signed in with a company before the activity starts, so the app opens on the
 * dashboard; without it the app opens on the sign-in screen. The server offers app updates from [updatesDir].
 */
class AppRule(private val company: Boolean = true, private val updatesDir: File? = null) : ExternalResource() {
    lateinit var t: TestServer
    val compose = createAndroidComposeRule<MainActivity>()
    val chain: RuleChain = RuleChain.outerRule(this).around(compose)

    override fun before() {
        resetLibraryStatics()
        t = TestServer(updatesDir = updatesDir)
        if (company) {
            t.signInWithCompany()
            t.session.companyName = "Acme Traders"
            t.session.companyState = "Maharashtra"
        }
    }

    override fun after() = t.close()

    val vm: AppViewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    /** Waits until a reload the app started has landed ([loading] false), so the form it resets can be typed into. */
    fun waitLoaded(loading: AppViewModel.() -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); !vm.loading() }

    /** Waits (the app calls the server on IO) until a node with [text] shows, and returns it. */
    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
        val m = hasText(text, substring = substring)
        try {
            compose.waitUntil(timeoutMs) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("\"$text\" never showed in:\n" + compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE), e)
        }
        return compose.onAllNodes(m)[0]
    }
}

/**
 * Robolectric makes a new Application for each test, while libraries keep state from the first one in statics:
 * lifecycle's AndroidViewModelFactory (it would hand the view model the previous test's Session) and FileProvider's
 * roots (made from the first test's cache dir). Called before each activity starts.
 */
fun resetLibraryStatics() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}

/** A ledger made through the API under [group]; returns its id. */
internal fun AppRule.newLedger(name: String, group: String, state: String = ""): Int {
    t.api.saveLedger(SaveLedgerRequest(name = name, groupId = t.api.groups().first { it.name == group }.id, state = state))
    return t.api.ledgers().first { it.name == name }.id
}

/** A stock item made through the API; returns its id. */
internal fun AppRule.newItem(name: String, gst: String, rate: String): Int {
    t.api.saveItem(SaveItemRequest(name = name, gstRate = gst, saleRate = rate, unitId = t.api.units().first().id))
    return t.api.items().first { it.name == name }.id
}

/** Opens a sidebar destination from the menu. */
internal fun AppRule.openFromMenu(dest: String) {
    compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Menu")).fetchSemanticsNodes().isNotEmpty() }
    compose.onNodeWithContentDescription("Menu").performClick()
    waitFor(dest).performClick()
}

/** Chooses [label] in the open picker dialog, scrolling its list to it. */
internal fun AppRule.pickOption(label: String) {
    val list = hasScrollToNodeAction() and hasAnyAncestor(isDialog())
    compose.waitUntil(10_000) { compose.onAllNodes(list).fetchSemanticsNodes().isNotEmpty() }
    compose.onNode(list).performScrollToNode(hasText(label))
    compose.onNode(hasText(label) and hasAnyAncestor(isDialog())).performClick()
}

/** The node with [text] inside the open dialog. */
internal fun AppRule.inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

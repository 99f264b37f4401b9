package com.solveria.books.ui

import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import com.solveria.books.MainActivity
import com.solveria.books.server.TestServer
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain

/**
 * UI test fixture: the in-process server with one user, and MainActivity started against it.
 * With [company] the user is signed in with a company before the activity starts, so the app opens on the
 * dashboard; without it the app opens on the sign-in screen.
 */
class AppRule(private val company: Boolean = true) : ExternalResource() {
    lateinit var t: TestServer
    val compose = createAndroidComposeRule<MainActivity>()
    val chain: RuleChain = RuleChain.outerRule(this).around(compose)

    override fun before() {
        // Robolectric makes a new Application for each test, while the lifecycle library keeps the first one
        // in a static factory, which would hand the view model the previous test's Session.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        t = TestServer()
        if (company) {
            t.signInWithCompany()
            t.session.companyName = "Acme Traders"
            t.session.companyState = "Maharashtra"
        }
    }

    override fun after() = t.close()

    /** Waits (the app calls the server on IO) until a node with [text] shows, and returns it. */
    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
        val m = hasText(text, substring = substring)
        try {
            compose.waitUntil(timeoutMs) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("\"$text\" never showed in:\n" + compose.onRoot(useUnmergedTree = true).printToString(), e)
        }
        return compose.onAllNodes(m)[0]
    }
}

/*
 * Drives the running app through AppRule to check what the dashboard and the home-screen widget
 * show, and how the biometric lock hides them. A sale is posted straight through the test server's
 * API, then the dashboard is reloaded so the widget repaints. The lock test turns on the session's
 * biometricLock flag and takes the activity down to CREATED and back to RESUMED. It then answers
 * the BiometricPrompt by calling the callback stored in its view model through reflection.
 */
package com.solveria.books.ui

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.solveria.books.R
import com.solveria.books.api.CreateVoucherRequest
import com.solveria.books.widget.BooksWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The dashboard and the home-screen widget it feeds, and the app lock that hides both. */
@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    private val app = AppRule()
    @get:Rule val chain: RuleChain = app.chain

    /** Pulls the dashboard down to reload it. */
    private fun reloadDashboard() =
        app.waitFor("Sales this month").performTouchInput { swipeDown(startY = top, endY = top + 600f) }

    /**
     * Going down to CREATED and back to RESUMED stops and restarts the activity, and the lock
     * screen's text confirms the lock engaged.
     */
    private fun lock() {
        val scenario = app.compose.activityRule.scenario
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        app.waitFor("SOLVERIA Books is locked")
    }

    /**
     * Waits up to 10 seconds for the lock screen's text to leave the tree.
     */
    private fun unlocked() =
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(hasText("SOLVERIA Books is locked")).fetchSemanticsNodes().isEmpty() }

    @Test fun dashboardAndWidgetShowTheMonthsSalesOrTheLockedPlaceholder() {
        // Robolectric's shadow AppWidgetManager creates and lays out the widget, so the test can
        // read its TextViews.
        val widgets = shadowOf(AppWidgetManager.getInstance(app.compose.activity.application))
        val widget = widgets.createWidget(BooksWidget::class.java, R.layout.widget_books)
        fun view(id: Int): View = widgets.getViewFor(widget).findViewById<View>(id)!!
        fun shown(id: Int) = (view(id) as TextView).text.toString()

        val api = app.t.api
        // One sale of 2 at 150 gives the 300 that both the dashboard and the widget show.
        api.createVoucher(CreateVoucherRequest("SALES", app.newLedger("Ravi Stores", "Sundry Debtors"),
            lines = listOf(CreateVoucherRequest.Line(app.newItem("Rice", "0", "150"), "2", "150"))))
        // The caption's month label is read from the API rather than worked out in the test.
        val month = api.dashboard().month

        reloadDashboard()
        app.waitFor("₹300.00")
        app.waitFor("1 invoice(s)  ·  $month")
        assertEquals("Acme Traders", shown(R.id.widget_company))
        assertEquals("₹300.00", shown(R.id.widget_sales))
        assertEquals("1 invoice(s)  ·  $month", shown(R.id.widget_caption))

        // With the lock on, the next save leaves the widget showing no figures.
        app.t.session.biometricLock = true
        // Reloading with the lock on makes the app repaint the widget from the new state.
        reloadDashboard()
        // The app repaints the widget from an IO thread: wait for the last of its changes.
        app.compose.waitUntil(10_000) { shown(R.id.widget_placeholder) == "Locked — open the app to see your figures." }
        // The figures block is hidden while the lock placeholder shows.
        assertEquals(View.GONE, view(R.id.widget_figures).visibility)
    }

    @Test fun lockEngagesWhenTheAppStopsUnlocksThroughThePromptAndSignsOut() {
        app.waitFor("Sales this month")
        app.t.session.biometricLock = true
        lock()
        // Handed over: the lock screen asked the system prompt for its unlock.
        val activity = app.compose.activity
        // The lock screen's prompt state lives in the activity's BiometricViewModel; its title
        // shows the prompt was requested.
        val prompt = ViewModelProvider(activity)[BiometricViewModel::class.java]
        assertEquals("Unlock SOLVERIA Books", prompt.call("getTitle").toString())
        // What the system prompt reports on success: the callback the lock screen gave it.
        activity.runOnUiThread {
            // The callback the lock screen registered; AuthenticationResult's constructor is not
            // public, so it is built by reflection with no CryptoObject.
            val callback = prompt.call("getClientCallback") as BiometricPrompt.AuthenticationCallback
            callback.onAuthenticationSucceeded(
                BiometricPrompt.AuthenticationResult::class.java.getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.java)
                    .apply { isAccessible = true }.newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC),
            )
        }
        unlocked()
        app.waitFor("Sales this month")

        lock()
        // Sign out is matched as a Button so that plain text with the same words is not clicked.
        app.compose.onNode(hasText("Sign out") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        app.waitFor("Sign in to your books")
        unlocked()
        // Signing out from the lock screen clears the saved token.
        assertNull(app.t.session.token)
    }
}

/** Calls a member the biometric library keeps to itself. */
private fun Any.call(name: String): Any? = javaClass.getDeclaredMethod(name).apply { isAccessible = true }.invoke(this)

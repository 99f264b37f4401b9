/*
 * Tests the payroll screen for one staff member. `staff` makes the ledger, sets Cash as the
 * pay-from account through the API, and opens Payroll. The tests then save a salary, mark
 * attendance and book the month, or give an advance. After each save they wait for the view
 * model's reload before touching the form again, and check the server's roster afterwards.
 */
package com.solveria.books.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Payroll for one staff member (a ledger under "Staff"), paid from Cash. The screen is 320dp wide here:
 * wider, a Compose dialog holding a text field never goes idle under Robolectric (robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1600dp")
class PayrollTest {
    private val app = AppRule()
    @get:Rule val chain: RuleChain = app.chain
    private val api get() = app.t.api
    /**
     * The month is the current one, so the number of days, and with it the deduction, is 28 to 31
     * depending on when the test runs.
     */
    private val month = YearMonth.now()

    /** Ravi Kumar on the staff, with Cash as the pay-from account; returns his id. */
    private fun staff(): Int {
        val id = app.newLedger("Ravi Kumar", "Staff")
        api.payrollSave(month.toString(), emptyMap(), emptyMap(), api.ledgers().first { it.name == "Cash" }.id, 0)
        app.openFromMenu("Payroll")
        app.waitFor("Ravi Kumar")
        return id
    }


    @Test fun salaryAndAttendanceAreSavedAndBooked() {
        val ravi = staff()
        app.compose.onNodeWithText("Salary").performTextReplacement("30000")
        app.compose.onNodeWithText("Save salaries").performClick()
        app.waitFor("Salaries saved.")
        // Until the reload after saving lands, it could reset the form and drop the attendance
        // taps that follow.
        app.waitLoaded { payroll.value.loading }
        // Day 1: blank -> P -> A.
        app.compose.onNodeWithText("1").performClick()
        // The second tap marks day 1 absent, which is why the roster's attendance string starts
        // with "A".
        app.compose.onNodeWithText("1").performClick()
        app.compose.onNodeWithText("Save attendance").performClick()
        app.waitFor("Attendance saved.")
        app.waitLoaded { payroll.value.loading }
        // The deduction for one absent day is salary / days in the month. In a 30-day month that
        // is 30000 / 30 = 1000.
        val absent = money(30000.0 / month.lengthOfMonth())
        app.waitFor("Absence deducted $absent")
        app.compose.onNodeWithText("Book payroll").performClick()
        app.inDialog("Book").performClick()
        app.waitFor("Booked 1 salary voucher(s).")
        app.waitFor("Booked SAL-1")
        val row = api.payrollRoster(month.toString()).rows.single { it.id == ravi }
        assertEquals("A", row.att.take(1))
        // Net is 30000 minus one day's pay. In a 31-day month that is 30000 − 967.74 = 29032.26,
        // checked to within 0.01.
        assertEquals(30000.0 - 30000.0 / month.lengthOfMonth(), row.net, 0.01)
    }

    @Test fun advanceIsGivenAndShowsInTheAdvanceLedger() {
        staff()
        app.waitFor("Set up an advances ledger").performClick()
        app.waitFor("Staff Advances")
        app.compose.onNodeWithText("Give").performClick()
        app.waitFor("Advance to Ravi Kumar")
        // "Amount" and "Give" also appear outside the dialog, so both are looked up inside it.
        app.inDialog("Amount").performTextReplacement("5000")
        app.inDialog("Give").performClick()
        app.waitFor("Advance given to Ravi Kumar.")
        // The 5,000 advance shows on the roster. Tapping it opens the advance ledger, with the
        // same amount as given and as balance.
        app.waitFor("Advances ₹5,000.00").performClick()
        app.waitFor("Advances · Ravi Kumar")
        app.waitFor("Given ₹5,000.00")
        app.waitFor("Balance ₹5,000.00")
    }
}

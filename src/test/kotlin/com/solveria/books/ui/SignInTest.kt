/*
 * Checks start-up and sign-in. StartTest boots through Launch and reads the first screen's texts.
 * SignInTest runs under Robolectric and types credentials into the sign-in form.
 */
package com.solveria.books.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.solveria.books.api.CompanyProfile
import com.solveria.books.server.Launch
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start command reaches the sign-in screen. */
class StartTest : Launch() {
    @Test fun startShowsSignIn() {
        resetLibraryStatics()
        val texts = firstScreen()
        assertTrue(texts.toString(), "Sign in to your books" in texts && "Sign in" in texts)
    }
}

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * With company = false, the tests create any company themselves before signing in through the
     * form.
     */
    private val app = AppRule(company = false)
    @get:Rule val chain: RuleChain = app.chain

    private fun signIn(password: String) {
        // performTextInput adds to the field's text, so each field is expected to start empty.
        app.compose.onNodeWithText("Email").performTextInput(app.t.email)
        app.compose.onNodeWithText("Password").performTextInput(password)
        app.compose.onNodeWithText("Sign in").performClick()
    }

    @Test fun signsInPicksCompanyAndOpensASidebarDestination() {
        app.t.signIn()
        app.t.api.createCompany(CompanyProfile(name = "Acme Traders", gstin = "27AAPFU0939F1ZV"))
        // The API sign-in above leaves a token in the session; clearing it makes the UI sign in by
        // itself.
        app.t.session.token = null
        signIn(app.t.password)
        // The new company is picked from the list shown after sign-in.
        app.waitFor("Acme Traders").performClick()
        app.waitFor("Sales this month", substring = true)
        app.openFromMenu("Reports")
        app.waitFor("Trial balance", substring = true)
    }

    @Test fun wrongPasswordShowsTheServersMessage() {
        signIn("not-the-password")
        // The exact text comes from the server's error, not from the app.
        app.waitFor("Wrong email or password.")
    }
}

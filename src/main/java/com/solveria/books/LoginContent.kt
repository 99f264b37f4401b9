package com.solveria.books

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.screens.LoginScreen

/**
 * Host content for the `login` destination. When login completes the host routes the user
 * to either the dashboard (already in a company) or the company picker, popping the login
 * entry off the backstack so they can't go back into it.
 */
internal class LoginContent(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        LoginScreen(vm, onLoggedIn = { navigateAfterLogin(nav, vm) })
    }

    private fun navigateAfterLogin(controller: NavHostController, model: AppViewModel) {
        // A companyId of zero or below counts as no company chosen, so the user is sent to the
        // company picker instead of the dashboard.
        val target = if (model.session.companyId > 0) "dashboard" else "companies"
        // inclusive = true removes the login entry itself, not only the entries stacked above it.
        controller.navigate(target) { popUpTo("login") { inclusive = true } }
    }
}

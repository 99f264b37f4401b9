/*
 * Wraps the companies screen as a navigation destination, passing it the shared view model and a
 * single dashboard callback built from the host controller.
 */
package com.solveria.books

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.screens.CompaniesScreen

internal class CompaniesRoute(
    private val model: AppViewModel,
    private val controller: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Keyed on the controller, so the lambda keeps its identity across recompositions and the
        // screen is not handed a new callback each time.
        val onDashboard = remember(controller) {
            {
                // Drop the company picker from the back stack once a company is chosen
                controller.navigate("dashboard") {
                    popUpTo("companies") {
                        inclusive = true
                    }
                }
            }
        }
        CompaniesScreen(model = model, onOpenDashboard = onDashboard)
    }
}

/*
 * Opens the voucher editor for the id in the navigation arguments and returns to the previous
 * entry both when the edit is saved and when the user backs out.
 */
package com.solveria.books

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.screens.VoucherEditScreen

internal class VoucherEditRoute(
    private val model: AppViewModel,
    private val controller: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // An absent or non-numeric id becomes 0; for example, "12x" yields 0 while "12" yields 12.
        val id = entry.arguments?.getString("id")?.toIntOrNull() ?: 0
        // The saved id is ignored, and the callback only pops the back stack.
        val onSaved = remember(controller) {
            { _: Int ->
                controller.popBackStack()
                Unit
            }
        }
        val onBack = remember(controller) {
            {
                controller.popBackStack()
                Unit
            }
        }
        VoucherEditScreen(
            model = model,
            voucherId = id,
            onSaved = onSaved,
            onBack = onBack,
        )
    }
}

/*
 * Shows the register screen fixed to the "salaries" group, with callbacks to pop back, open the
 * sidebar and navigate to an invoice route for a chosen voucher id.
 */
package com.solveria.books

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.screens.RegisterScreen

import kotlinx.coroutines.CoroutineScope

internal class RegisterRoute(
    private val model: AppViewModel,
    private val controller: NavHostController,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val onBack = remember(controller) {
            {
                controller.popBackStack()
                Unit
            }
        }
        // Like the other callbacks, this one is remembered against its inputs, so the same
        // instance is kept while the scope and drawer state stay the same.
        val onOpenSidebar = remember(scope, drawerState) {
            { openSidebar(scope, drawerState) }
        }
        // The voucher id goes into the path to match the "invoice/{id}" route.
        val onInvoice = remember(controller) {
            { vid: Int ->
                controller.navigate("invoice/$vid")
            }
        }
        // The group is a constant here, so this route shows only that one register, whatever
        // arguments the entry carries.
        RegisterScreen(
            model = model,
            group = "salaries",
            onBack = onBack,
            onOpenSidebar = onOpenSidebar,
            onOpenInvoice = onInvoice,
        )
    }
}

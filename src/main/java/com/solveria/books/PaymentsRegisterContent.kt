/*
 * Shows the shared RegisterScreen in its payments mode and wires its callbacks to navigation. Back
 * pops the current entry and invoice selections push "invoice/<id>". The menu action passes the
 * constructor's scope and drawer state to openSidebar.
 */
package com.solveria.books

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.screens.RegisterScreen
import kotlinx.coroutines.CoroutineScope

internal class PaymentsRegisterContent(
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // The literal "payments" is the only argument that sets this register apart from
        // PurchasesRegisterContent, which passes the same callbacks.
        RegisterScreen(
            vm = vm,
            kind = "payments",
            onBack = { nav.popBackStack() },
            onOpenMenu = { openSidebar(scope, drawerState) },
            onOpenInvoice = { id -> nav.navigate("invoice/$id") },
        )
    }
}

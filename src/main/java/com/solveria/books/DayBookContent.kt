/*
 * Connects DayBookScreen to navigation. The shared view model is passed through, invoice taps push
 * an invoice route and back pops the stack. The menu action hands the held coroutine scope and
 * drawer state to openSidebar.
 */
package com.solveria.books

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.screens.DayBookScreen
import kotlinx.coroutines.CoroutineScope

internal class DayBookContent(
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // An invoice id is put straight into the route string, so id 42 navigates to "invoice/42"
        // with no check on the value.
        DayBookScreen(
            vm = vm,
            onOpenInvoice = { id -> nav.navigate("invoice/$id") },
            onBack = { nav.popBackStack() },
            onOpenMenu = { openSidebar(scope, drawerState) },
        )
    }
}

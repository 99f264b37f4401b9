/*
 * Shows the reports destination. invoke builds ReportsScreen from the view model, maps back to
 * popping the back stack, and maps a voucher id to the invoice route. The sidebar callback is a
 * ReportsOpenSidebar built from the held scope and drawer state.
 */
package com.solveria.books

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.screens.ReportsScreen
import kotlinx.coroutines.CoroutineScope

internal class ReportsComposable(
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedScope: AnimatedContentScope, entry: NavBackStackEntry
    ) = ReportsScreen(vm = vm,
                    onBack = { nav.popBackStack() },
                    onOpenNav = ReportsOpenSidebar(scope, drawerState),
                    onOpenVoucher = { id -> nav.navigate("invoice/$id") })
}

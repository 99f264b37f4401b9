/*
 * Shows the insights destination. invoke builds InsightsScreen from the view model, maps back to
 * popping the back stack, and maps a voucher id to the invoice route. The sidebar callback is an
 * InsightsOpenSidebar built from the held scope and drawer state.
 */
package com.solveria.books

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.screens.InsightsScreen
import kotlinx.coroutines.CoroutineScope

internal class InsightsComposable(
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedScope: AnimatedContentScope, entry: NavBackStackEntry
    ) = InsightsScreen(vm = vm,
                    onBack = { nav.popBackStack() },
                    onOpenNav = InsightsOpenSidebar(scope, drawerState),
                    onOpenVoucher = { id -> nav.navigate("invoice/$id") })
}

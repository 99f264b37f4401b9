/*
 * Shows the dashboard destination. invoke builds DashboardScreen from the view model and maps its
 * new-sale, day-book and logout callbacks to NavHostController routes. The sidebar callback is a
 * DashboardOpenSidebar built from the held coroutine scope and drawer state.
 */
package com.solveria.books

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.screens.DashboardScreen
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the composable (AnimatedContentScope, NavBackStackEntry) function type, so an
 * instance can be passed wherever a destination content lambda is expected.
 */
internal class DashboardComposable(
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedScope: AnimatedContentScope, entry: NavBackStackEntry
    ) = DashboardScreen(vm = vm,
                    onNewSale = { nav.navigate("newVoucher/SALES") },
                    onDayBook = { nav.navigate("daybook") },
                    onOpenNav = DashboardOpenSidebar(scope, drawerState),
                    onLogout = {
                        // clear the entire back stack before showing login
                        nav.navigate("login") { popUpTo(0) { inclusive = true } }
                    })
}

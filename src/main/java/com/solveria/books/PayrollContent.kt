/*
 * Hosts PayrollScreen with three callbacks. Back pops the stack, the menu action passes the held
 * scope and drawer state to openSidebar, and voucher edits go to an editVoucher route.
 */
package com.solveria.books

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.screens.PayrollScreen
import kotlinx.coroutines.CoroutineScope

internal class PayrollContent(
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Voucher ids of zero or below are dropped inside the callback, so PayrollScreen can
        // report any id. Id 0 or -1 leaves navigation untouched, while id 7 pushes
        // "editVoucher/7".
        PayrollScreen(
            vm = vm,
            onBack = { nav.popBackStack() },
            onEditVoucher = { id ->
                // Only open the voucher editor for a valid voucher id.
                if (id > 0) nav.navigate("editVoucher/$id")
            },
            onOpenMenu = { openSidebar(scope, drawerState) },
        )
    }
}

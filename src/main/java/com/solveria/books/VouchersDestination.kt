/*
 * Renders VouchersScreen as the content of a navigation route. It wires callbacks to pop the back
 * stack, to open an invoice by id and to start a new voucher of a given type.
 */
package com.solveria.books

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.screens.VouchersScreen
import kotlinx.coroutines.CoroutineScope

class VouchersDestination(private val model: AppViewModel, private val controller: NavHostController, private val coroutineScope: CoroutineScope, private val drawerState: DrawerState) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The sidebar callback is a VouchersOpenSidebar instance built from the scope and drawer
        // rather than a lambda, and a type value X navigates to "newVoucher/X".
        VouchersScreen(model, { controller.popBackStack() }, VouchersOpenSidebar(coroutineScope, drawerState), { id -> controller.navigate("invoice/$id") }, { type -> controller.navigate("newVoucher/$type") })
    }
}

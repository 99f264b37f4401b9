/*
 * Renders QuotationsScreen as the content of a navigation route. Its callbacks pop the back stack,
 * call openSidebar with the stored scope and drawer, and open an invoice route for a chosen id.
 */
package com.solveria.books

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.screens.QuotationsScreen
import kotlinx.coroutines.CoroutineScope

/**
 * Being a composable function type, an instance can be passed directly as route content.
 */
class QuotationsDestination(private val model: AppViewModel, private val controller: NavHostController, private val coroutineScope: CoroutineScope, private val drawerState: DrawerState) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The last callback builds the route from the id, so id 7 navigates to "invoice/7".
        QuotationsScreen(model, { controller.popBackStack() }, { openSidebar(coroutineScope, drawerState) }, { id -> controller.navigate("invoice/$id") })
    }
}

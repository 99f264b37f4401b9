/*
 * Supplies the content of the masters route by rendering MastersScreen with the shared view model.
 * Its back callback pops the navigation stack, and its other callback calls openSidebar with the
 * stored coroutine scope and drawer state.
 */
package com.solveria.books

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.screens.MastersScreen
import kotlinx.coroutines.CoroutineScope

/**
 * As a composable function type, it can be registered as route content without a wrapping lambda.
 */
class MastersDestination(private val model: AppViewModel, private val controller: NavHostController, private val coroutineScope: CoroutineScope, private val drawerState: DrawerState) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The lambdas capture the constructor fields, so they act on the controller and drawer
        // given when this destination was built, not on the call's arguments.
        MastersScreen(model, { controller.popBackStack() }, { openSidebar(coroutineScope, drawerState) })
    }
}

/*
 * Renders SettingsScreen as the content of a navigation route, passing the shared view model. It
 * adds two callbacks: one pops the back stack, and the other calls openSidebar with the coroutine
 * scope and drawer state captured at construction.
 */
package com.solveria.books

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.screens.SettingsScreen
import kotlinx.coroutines.CoroutineScope

class SettingsDestination(private val model: AppViewModel, private val controller: NavHostController, private val coroutineScope: CoroutineScope, private val drawerState: DrawerState) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Both arguments of invoke go unread here, because the screen depends only on the
        // constructor fields.
        SettingsScreen(model, { controller.popBackStack() }, { openSidebar(coroutineScope, drawerState) })
    }
}

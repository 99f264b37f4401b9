/*
 * Presents the guide screen as a navigation destination; Back pops the current entry, and the
 * sidebar callback delegates to openSidebar with the scope and drawer state supplied by the
 * caller.
 */
package com.solveria.books

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.screens.GuideScreen

import kotlinx.coroutines.CoroutineScope

internal class GuideRoute(
    private val model: AppViewModel,
    private val controller: NavHostController,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val onBack = remember(controller) {
            {
                controller.popBackStack()
                Unit
            }
        }
        // Re-created only when the scope or drawer state changes, so the screen receives a stable
        // callback.
        val onOpenSidebar = remember(scope, drawerState) {
            { openSidebar(scope, drawerState) }
        }
        GuideScreen(
            model = model,
            onBack = onBack,
            onOpenSidebar = onOpenSidebar,
        )
    }
}

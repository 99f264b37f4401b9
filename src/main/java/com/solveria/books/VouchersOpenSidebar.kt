package com.solveria.books

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

/**
 * Sidebar callback for the vouchers screen, passing its scope and drawer state to openSidebar.
 */
internal class VouchersOpenSidebar(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() = openSidebar(scope, drawerState)
}

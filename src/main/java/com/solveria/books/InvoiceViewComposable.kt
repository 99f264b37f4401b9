/*
 * Shows one invoice. The voucher id is read from the back-stack entry, and the edit, duplicate and
 * back actions are turned into NavHostController calls.
 */
package com.solveria.books

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.screens.InvoiceViewScreen

internal class InvoiceViewComposable(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedScope: AnimatedContentScope, entry: NavBackStackEntry
    ) = InvoiceViewScreen(vm = vm,
                    voucherId = entry.arguments?.getString("id")?.toIntOrNull() ?: 0,
                    onEdit = { id -> nav.navigate("editVoucher/$id") },
                    onDuplicate = { kind, partyId, voucherId ->
                        nav.navigate("newVoucher/$kind?party=$partyId&settle=$voucherId")
                    },
                    onBack = { nav.popBackStack() })
}

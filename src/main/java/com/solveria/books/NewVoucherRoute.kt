/*
 * Reads the voucher type, preset party and invoice to settle from the navigation arguments and
 * opens the new-voucher form with them; the form's voucher callback passes an id to openVoucher,
 * and Back pops the entry.
 */
package com.solveria.books

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.screens.NewVoucherScreen

internal class NewVoucherRoute(
    private val model: AppViewModel,
    private val controller: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Arguments are read as strings; a missing type falls back to "SALES".
        val type = entry.arguments?.getString("type") ?: "SALES"
        // Missing or non-numeric ids become 0: for "abc", toIntOrNull gives null, which turns into
        // 0. The settle argument on the next line follows the same rule.
        val party = entry.arguments?.getString("party")?.toIntOrNull() ?: 0
        val settle = entry.arguments?.getString("settle")?.toIntOrNull() ?: 0
        val onOpenVoucher = remember(controller) {
            { vid: Int -> openVoucher(controller, vid) }
        }
        val onBack = remember(controller) {
            {
                controller.popBackStack()
                Unit
            }
        }
        NewVoucherScreen(
            model = model,
            vtype = type,
            presetPartyId = party,
            settleInvoiceId = settle,
            onOpenVoucher = onOpenVoucher,
            onBack = onBack,
        )
    }
}

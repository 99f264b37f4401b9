/*
 * Turns the open quotation into an invoice through the view model, sharing busy, selection and
 * message state with the caller's screen. A click sets working, and the view model's callback
 * clears it, then either closes the detail and opens the new voucher or shows the error.
 */
package com.solveria.books.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.solveria.books.api.Quotation
import com.solveria.books.ui.AppViewModel

@Composable
internal fun QuotationConvertButton(
    detail: Quotation?,
    vm: AppViewModel,
    onOpenVoucher: (Int) -> Unit,
    working: MutableState<Boolean>,
    detailId: MutableState<Int?>,
    note: MutableState<String?>,
) {
    // Disabled while a conversion runs, so a second tap cannot start another call, and while no
    // quotation detail is loaded.
    TextButton(
        {
            // Nothing happens when no quotation is open.
            detailId.value?.let { id ->
                working.value = true
                vm.convertQuotation(id) { voucherId, err ->
                    working.value = false
                    if (err == null) {
                        detailId.value = null
                        // A null or non-positive voucher id still closes the detail but opens no
                        // voucher.
                        if (voucherId != null && voucherId > 0) onOpenVoucher(voucherId)
                    } else {
                        note.value = err
                    }
                }
            }
        },
        enabled = !working.value && detail != null,
    ) { Text("Open invoice") }
}

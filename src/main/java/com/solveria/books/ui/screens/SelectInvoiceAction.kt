package com.solveria.books.ui.screens

import androidx.compose.runtime.MutableState

import com.solveria.books.api.OpenInvoice
import com.solveria.books.ui.money
import com.solveria.books.ui.numText

/** Picking an open invoice — sets it as the bill, labels it, fills the amount
 *  with its balance and closes the picker. */
internal fun selectInvoice(
    inv: OpenInvoice,
    dirty: MutableState<Boolean>,
    invoiceId: MutableState<Int?>,
    invoiceLabel: MutableState<String>,
    amount: MutableState<String>,
    error: MutableState<String?>,
    pendingSettle: MutableState<Int>,
    picker: MutableState<String>,
) {
    dirty.value = true
    invoiceId.value = inv.id
    // Invoices without a number are shown by their id
    val label = if (inv.number.isBlank()) "#${inv.id}" else inv.number
    // For example, a blank number with id 42 gives "#42  ·  balance " followed by the formatted
    // balance.
    invoiceLabel.value = "$label  ·  balance ${money(inv.balance)}"
    // The amount starts at the full balance and can be edited afterwards.
    amount.value = numText(inv.balance)
    error.value = null
    pendingSettle.value = 0
    // An empty picker value closes the picker.
    picker.value = ""
}

/*
 * Renders the ageing row at a given index: the invoice number as the label, the party and its due
 * status as the subtitle, and the balance as the amount.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.solveria.books.api.AgeRow
import com.solveria.books.ui.money

internal class AgeViewRowItem(private val items: List<AgeRow>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // A blank or whitespace-only invoice number falls back to the label "invoice".
        Line(
          label = row.number.ifBlank { "invoice" },
          sub = buildString {
        append(row.party)
        // Positive days count as late and negative days as still to come: 5 gives "5 days late",
        // -3 gives "due in 3 days", and 0 gives "due today".
        if (row.days > 0) append("  ·  ${row.days} days late")
        else if (row.days < 0) append("  ·  due in ${-row.days} days")
        else append("  ·  due today")
      },
          amounts = listOf(money(row.balance))
        )
    }
  }

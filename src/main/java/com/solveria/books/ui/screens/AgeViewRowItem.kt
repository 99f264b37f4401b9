package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.solveria.books.api.AgeRow
import com.solveria.books.ui.money

internal class AgeViewRowItem(private val items: List<AgeRow>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val r = items[index]
        // A blank invoice number shows as "invoice".
        Line(
          label = r.number.ifBlank { "invoice" },
          sub = buildString {
        append(r.party)
        // Positive days read as late. Negative days are negated, so -3 shows "due in 3 days", and
        // zero shows "due today".
        if (r.days > 0) append("  ·  ${r.days} days late")
        else if (r.days < 0) append("  ·  due in ${-r.days} days")
        else append("  ·  due today")
      },
          amounts = listOf(money(r.balance))
        )
    }
  }

/*
 * Renders the closing total of an ageing list: a divider, then a bold "Total outstanding" line
 * with an empty subtitle and data.total formatted by money.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

import com.solveria.books.api.Ageing
import com.solveria.books.ui.money

internal class AgeViewTotalItem(private val data: Ageing) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        HorizontalDivider()
        Line("Total outstanding", "", listOf(money(data.total)), bold = true)
    }
  }

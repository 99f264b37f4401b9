/*
 * Renders the "As on" date heading of an ageing list as one lazy list item. It is a class
 * implementing the composable LazyItemScope function type, so an instance can be passed wherever
 * such a lambda is expected.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solveria.books.api.Ageing
import com.solveria.books.print.dmy

internal class AgeViewAsOfItem(private val data: Ageing) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The date comes from dmy applied to data.asof, shown in small muted text with 16 dp side
        // and 8 dp vertical padding.
        Text(
          text = "As on  ${dmy(data.asof)}",
          modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall
        )
    }
  }

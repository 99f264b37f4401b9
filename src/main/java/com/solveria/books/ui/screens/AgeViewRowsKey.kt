/*
 * Wraps a per-row key function for index-based lookup; an index outside items throws.
 */
package com.solveria.books.ui.screens

import com.solveria.books.api.AgeRow

internal class AgeViewRowsKey(
    private val key: (AgeRow) -> Any,
    private val items: List<AgeRow>
  ) : (Int) -> Any {
    override fun invoke(index: Int): Any {
      return key(items[index])
    }
  }

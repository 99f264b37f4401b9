/*
 * The same index adapter as the bucket version, but for ageing rows: it applies contentType to
 * items[index].
 */
package com.solveria.books.ui.screens

import com.solveria.books.api.AgeRow

private class AgeViewRowsContentType(
    private val contentType: (AgeRow) -> Any?,
    private val items: List<AgeRow>
  ) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
      return contentType(items[index])
    }
  }

/*
 * Returns null for each row, which matches the nullable contentType shape rather than the key
 * shape.
 */
package com.solveria.books.ui.screens

import com.solveria.books.api.AgeRow

private object AgeViewRowsKeyNone : (AgeRow) -> Any? {
    override fun invoke(model: AgeRow): Any? {
      return null
    }
  }

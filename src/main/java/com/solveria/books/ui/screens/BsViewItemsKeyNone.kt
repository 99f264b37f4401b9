/*
 * Returns null for every section, which fits the nullable contentType shape.
 */
package com.solveria.books.ui.screens

private object BsViewItemsKeyNone : (Section) -> Any? {
    override fun invoke(model: Section): Any? {
      return null
    }
  }

/*
 * Adapts a per-bucket contentType function to the index-based form that lazy lists take, by
 * looking up items[index] first.
 */
package com.solveria.books.ui.screens

import com.solveria.books.api.AgeBucket

private class AgeViewBucketsContentType(
    private val contentType: (AgeBucket) -> Any?,
    private val items: List<AgeBucket>
  ) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
      return contentType(items[index])
    }
  }

/*
 * Turns a per-bucket key function into an index-based one by applying it to items[index]; the
 * result must be non-null.
 */
package com.solveria.books.ui.screens

import com.solveria.books.api.AgeBucket

internal class AgeViewBucketsKey(
    private val key: (AgeBucket) -> Any,
    private val items: List<AgeBucket>
  ) : (Int) -> Any {
    override fun invoke(index: Int): Any {
      return key(items[index])
    }
  }

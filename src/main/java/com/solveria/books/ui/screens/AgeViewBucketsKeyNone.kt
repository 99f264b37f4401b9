/*
 * Returns null for any bucket; the nullable result fits contentType, not the non-null key.
 */
package com.solveria.books.ui.screens

import com.solveria.books.api.AgeBucket

private object AgeViewBucketsKeyNone : (AgeBucket) -> Any? {
    override fun invoke(model: AgeBucket): Any? {
      return null
    }
  }

package com.solveria.books.ui.screens

import com.solveria.books.api.AgeBucket

private class AgeViewBucketsContentType(
    private val contentType: Function1<AgeBucket, Any?>,
    private val items: List<AgeBucket>
  ) : Function1<Int, Any?> {
    /**
     * Maps a list index to the content type of that bucket; the index must be inside items.
     */
    override fun invoke(index: Int): Any? {
      return contentType.invoke(items[index])
    }
  }

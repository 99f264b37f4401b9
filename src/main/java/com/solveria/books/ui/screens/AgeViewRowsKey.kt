package com.solveria.books.ui.screens

import com.solveria.books.api.AgeRow

internal class AgeViewRowsKey(
    private val key: Function1<AgeRow, Any>,
    private val items: List<AgeRow>
  ) : Function1<Int, Any> {
    /**
     * Maps a list index to the key of that row; the index must be inside items.
     */
    override fun invoke(index: Int): Any {
      return key.invoke(items[index])
    }
  }

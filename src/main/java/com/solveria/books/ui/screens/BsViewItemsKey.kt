package com.solveria.books.ui.screens

private class BsViewItemsKey(
    private val key: Function1<Section, Any>,
    private val items: List<Section>
  ) : Function1<Int, Any> {
    /**
     * Maps a list index to the key of that section; the index must be inside items.
     */
    override fun invoke(index: Int): Any {
      return key.invoke(items[index])
    }
  }

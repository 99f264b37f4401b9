/*
 * Maps an index to the non-null key of items[index] through the key function.
 */
package com.solveria.books.ui.screens

private class BsViewItemsKey(
    private val key: (Section) -> Any,
    private val items: List<Section>
  ) : (Int) -> Any {
    override fun invoke(index: Int): Any {
      return key(items[index])
    }
  }

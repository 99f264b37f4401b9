/*
 * An index-based contentType adapter over balance sheet sections that applies contentType to
 * items[index].
 */
package com.solveria.books.ui.screens

private class BsViewItemsContentType(
    private val contentType: (Section) -> Any?,
    private val items: List<Section>
  ) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
      return contentType(items[index])
    }
  }

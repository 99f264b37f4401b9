/*
 * Adapts a per-item content-type function into a lookup by position in a fixed list.
 */
package com.solveria.books.ui.screens

private class ItemContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

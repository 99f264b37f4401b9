/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.solveria.books.ui.screens

class LsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}

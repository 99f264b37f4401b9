/*
 * Turns a per-item key function into a lookup by list position.
 */
package com.solveria.books.ui.screens

private class ItemKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}

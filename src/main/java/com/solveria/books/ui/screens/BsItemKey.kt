/*
 * Maps a list index to the key of the item there.
 */
package com.solveria.books.ui.screens

class BsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}

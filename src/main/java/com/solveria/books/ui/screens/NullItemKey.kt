package com.solveria.books.ui.screens

/** Item key that gives every item a null key. */
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, null items included.
     */
    override fun invoke(item: Any?): Nothing? = null
}

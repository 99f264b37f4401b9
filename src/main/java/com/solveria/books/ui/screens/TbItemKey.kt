package com.solveria.books.ui.screens

class TbItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Maps an index to key(items[index]); an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

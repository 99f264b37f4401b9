package com.solveria.books.ui

// Maps a lazy list index to the stable key of the option at that position.
internal class PickerItemKey(
    private val key: (PickOption) -> Any,
    private val items: List<PickOption>,
) : (Int) -> Any {
    /**
     * Keys must be unique within the list; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

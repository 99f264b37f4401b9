package com.solveria.books.ui

// Maps a lazy list index to the content type of the option at that position.
internal class PickerItemContentType(
    private val contentType: (PickOption) -> Any?,
    private val items: List<PickOption>,
) : (Int) -> Any? {
    /**
     * A null type is allowed; options of equal type can reuse compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

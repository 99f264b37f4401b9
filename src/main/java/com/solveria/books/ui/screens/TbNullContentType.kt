package com.solveria.books.ui.screens

/**
 * Gives every item the same null content type, ignoring the item.
 */
public object TbNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}

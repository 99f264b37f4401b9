/*
 * Gives every item a null content type, ignoring the item itself.
 */
package com.solveria.books.ui.screens

object BsNullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}

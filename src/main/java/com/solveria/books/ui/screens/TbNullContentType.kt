/*
 * Content type function that returns null for any item it receives.
 */
package com.solveria.books.ui.screens

object TbNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

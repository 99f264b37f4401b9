/*
 * Content-type function that gives every item the null content type.
 */
package com.solveria.books.ui.screens

private object StockNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

/*
 * A key function that ignores its item and always returns null.
 */
package com.solveria.books.ui.screens

private object PrViewDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

/*
 * Holds a WebPrint page setup and a CSS string together as one value.
 */
package com.solveria.books.print

internal data class Prepared(val setup: WebPrint.PageSetup, val css: String)

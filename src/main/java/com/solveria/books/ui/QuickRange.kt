/*
 * Pairs a key and a label with from and to strings, all required.
 */
package com.solveria.books.ui

data class QuickRange(val key: String, val label: String, val from: String, val to: String)

/*
 * Holds an integer id and a label, plus a subtitle defaulting to empty.
 */
package com.solveria.books.ui

data class PickOption(val id: Int, val label: String, val subtitle: String = "")

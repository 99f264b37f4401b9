package com.solveria.books.ui

/**
 * Equality compares id, title and every item.
 */
internal data class Group(val id: String, val title: String, val items: List<Dest>)

package com.solveria.books.ui

/**
 * Visible only in this file; equality compares id, title and every item.
 */
private data class Group(val id: String, val title: String, val items: List<Dest>)

/*
 * Generic holder of a loading flag, nullable data and nullable error, defaulting to false and
 * nulls.
 */
package com.solveria.books.ui

data class UiState<T>(val loading: Boolean = false, val data: T? = null, val error: String? = null)

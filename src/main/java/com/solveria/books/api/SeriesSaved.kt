/*
 * Serializable result: an updated flag and a series list, both defaulted when absent.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class SeriesSaved(val updated: Boolean = false, val series: List<SeriesInfo> = emptyList())

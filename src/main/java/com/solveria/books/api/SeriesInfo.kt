/*
 * Serializable series record; defaults let decoding tolerate absent keys.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class SeriesInfo(val type: String = "", val label: String = "", val prefix: String = "", val last: Int = 0, val next: Int = 0)

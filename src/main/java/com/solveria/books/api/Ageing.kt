/*
 * Serializable ageing report holding a total, buckets and rows; each field takes its default when
 * its key is absent.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class Ageing(
    val view: String = "age",
    val asof: String = "",
    val total: Double = 0.0,
    val buckets: List<AgeBucket> = emptyList(),
    val rows: List<AgeRow> = emptyList(),
)

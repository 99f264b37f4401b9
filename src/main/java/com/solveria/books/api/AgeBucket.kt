package com.solveria.books.api

import kotlinx.serialization.Serializable

/** One row of the ageing summary. */
@Serializable
data class AgeBucket(
    val label: String = "",
    val count: Int = 0,
    val amount: Double = 0.0,
)

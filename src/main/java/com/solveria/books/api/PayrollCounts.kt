package com.solveria.books.api

import kotlinx.serialization.Serializable

/** Counts by status: present, absent, leave and unmarked. */
@Serializable
data class PayrollCounts(
    val present: Int = 0,
    val absent: Int = 0,
    val leave: Int = 0,
    val unmarked: Int = 0,
)

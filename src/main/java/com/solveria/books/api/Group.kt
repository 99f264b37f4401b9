package com.solveria.books.api

import kotlinx.serialization.Serializable

/**
 * An account group of the chart. Only id and name are required; nature is Assets, Liabilities,
 * Income or Expenses, and parent names the group it sits under (null for a primary group).
 */
@Serializable
data class Group(
    val id: Int,
    val name: String,
    val nature: String = "",
    val parent: String? = null,
)

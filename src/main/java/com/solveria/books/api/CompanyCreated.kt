/*
 * Holds a created flag and an optional company; fields missing from input decode as false and
 * null.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class CompanyCreated(
    val created: Boolean = false,
    val company: Company? = null
)

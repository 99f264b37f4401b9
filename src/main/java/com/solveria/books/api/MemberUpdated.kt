/*
 * Serializable reply carrying one updated flag, which is false when the field is absent.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class MemberUpdated(
    val updated: Boolean = false,
)

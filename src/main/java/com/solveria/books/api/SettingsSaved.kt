/*
 * Serializable payload with a single updated flag, which is false when absent from decoded input.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class SettingsSaved(
    val updated: Boolean = false,
)

/*
 * Serializable message and created flag; defaults let JSON lacking either key still decode.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class MasterMessage(
    val message: String = "",
    val created: Boolean = false,
)

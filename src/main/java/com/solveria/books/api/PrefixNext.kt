/*
 * Serializable value pairing a prefix string with an integer.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding omit either field.
 */
@Serializable
data class PrefixNext(val prefix: String = "", val next: Int = 0)

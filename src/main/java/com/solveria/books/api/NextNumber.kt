/*
 * Serializable type-and-number pair with the number held as text; fields absent from input decode
 * to defaults.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class NextNumber(val type: String = "", val number: String = "")

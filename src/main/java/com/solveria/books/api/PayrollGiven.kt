/*
 * Serializable record pairing a boolean flag with an integer id.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding omit either field, yielding false and 0.
 */
@Serializable data class PayrollGiven(val given : Boolean = false, val id : Int = 0)

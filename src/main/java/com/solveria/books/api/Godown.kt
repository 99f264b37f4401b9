package com.solveria.books.api

import kotlinx.serialization.Serializable

/**
 * Both fields lack defaults, so decoding fails when id or name is absent.
 */
@Serializable
data class Godown(val id: Int, val name: String)

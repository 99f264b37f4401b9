/*
 * Slimmer team user record with only user_id, name and email, each defaulting when the JSON key is
 * absent.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TeamPerson(
    @SerialName("user_id") val userId: Int = 0,
    val name: String = "",
    val email: String = "",
)

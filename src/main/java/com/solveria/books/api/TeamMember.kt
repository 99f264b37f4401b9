/*
 * Team member record that kotlinx.serialization converts to and from JSON.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent JSON keys decode to 0 or empty strings.
 */
@Serializable
data class TeamMember(
    @SerialName("user_id") val userId: Int = 0,
    val name: String = "",
    val email: String = "",
    val role: String = "",
    @SerialName("invited_at") val invitedAt: String = "",
    @SerialName("last_login_at") val lastLoginAt: String = "",
)

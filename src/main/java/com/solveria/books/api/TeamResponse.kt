/*
 * Carries a company's team data from JSON; any field absent from the payload falls back to its
 * default.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only companyId is mapped to a snake_case key; other keys match the property names.
 */
@Serializable
data class TeamResponse(
    @SerialName("company_id") val companyId: Int = 0,
    val role: String = "",
    val canManage: Boolean = false,
    val owner: TeamPerson? = null,
    val members: List<TeamMember> = emptyList(),
)

package com.solveria.books.widget

import com.solveria.books.api.Dashboard
import kotlinx.serialization.Serializable

/** What the widget knows. */
@Serializable
data class WidgetSnapshot(
    val company: String = "",
    val dashboard: Dashboard = Dashboard(),
    val savedAt: Long = 0L,
    val locked: Boolean = false,
)

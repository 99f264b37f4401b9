package com.solveria.books.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// The state card shows the chosen state (or a prompt to pick one until you do).
@Composable
internal fun RowScope.CompanyStateLabel(companyState: MutableState<String>) {
    // A blank value, including whitespace only, shows the prompt instead of an empty label.
    Text(if (companyState.value.isBlank()) "Choose a state" else companyState.value)
}

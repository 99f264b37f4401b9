package com.solveria.books.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// The check button's label flips to "Checking…" while the latest release is fetched.
@Composable
internal fun RowScope.CheckButtonLabel(checking: MutableState<Boolean>) {
    // Reading checking.value here makes the label recompose when checkForUpdate clears it on
    // success or failure.
    Text(if (checking.value) "Checking…" else "Check")
}

package com.solveria.books.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.material.icons.outlined.Print
import androidx.compose.runtime.Composable

/** Opens the print/share view of the Settings screen. */
@Composable
internal fun RowScope.PrintShareAction(printShare: (String, String) -> Unit) = IconButton(
    { printShare("Settings", "print.php?view=settings") },
) { androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Outlined.Print, "Print screen") }

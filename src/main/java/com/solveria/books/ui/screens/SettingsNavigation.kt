package com.solveria.books.ui.screens

import androidx.compose.runtime.Composable
import com.solveria.books.ui.NavButton

/** Navigation button for the Settings top bar. */
@Composable
internal fun SettingsNavigation(onBack: () -> Unit, onMenu: () -> Unit) = NavButton(onBack, onMenu)

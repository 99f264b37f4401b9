/*
 * Renders a button that dismisses the pending update by clearing the shared update state.
 */
package com.solveria.books.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.solveria.books.api.AppUpdate

/** Hides the available-update prompt without taking any further action. */
@Composable
internal fun DismissUpdateButton(
    updating: MutableState<Boolean>,
    available: MutableState<AppUpdate?>,
) {
    // Setting available to null is the whole dismissal; the button stays disabled while updating
    // is true.
    TextButton({ available.value = null }, enabled = !updating.value) { Text("Not now") }
}

/*
 * Full-screen lock that unlocks through a BiometricPrompt. The prompt is attached to the
 * FragmentActivity found by unwrapping the composition's context. Once that activity is resumed,
 * the prompt is shown automatically. Success clears the error and calls the latest onUnlock;
 * errors other than cancellation are shown under the title. The Unlock button asks again, Sign out
 * calls onSignOut, and Back is consumed so nothing under the lock is revealed.
 */
package com.solveria.books.ui

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.withResumed

/**
 * Full-screen app lock. Unlocks through the system's biometric prompt (or the device's
 * PIN, pattern or password); the prompt opens by itself once the app is in front.
 */
@Composable
fun LockScreen(userName: String?, onUnlock: () -> Unit, onSignOut: () -> Unit) {
    // Null when no FragmentActivity sits in the context chain, which leaves prompt null.
    val activity = LocalContext.current.fragmentActivity()
    // The callback is created once per activity, so it reads onUnlock through this state to always
    // call the newest lambda.
    val unlock by rememberUpdatedState(onUnlock)
    // null means no message is shown; each failure replaces the previous text.
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on activity, so a new host activity gets a prompt attached to it rather than to an old
    // one.
    val prompt = remember(activity) {
        activity?.let { host ->
            BiometricPrompt(host, ContextCompat.getMainExecutor(host), object : BiometricPrompt.AuthenticationCallback() {
                // Callbacks run on the main executor, so writing Compose state here happens on the
                // main thread.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    error = null
                    unlock()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Cancelling the prompt is not an error worth showing.
                    error = if (errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                        errorCode == BiometricPrompt.ERROR_CANCELED
                    ) null else errString.toString()
                }
            })
        }
    }
    // Allowing DEVICE_CREDENTIAL together with BIOMETRIC_WEAK lets a PIN, pattern or password
    // stand in for a fingerprint or face. For that reason no negative button text is set.
    val info = remember {
        BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock SOLVERIA Books")
            .setSubtitle("Confirm it's you to open your books")
            .setAllowedAuthenticators(BIOMETRIC_WEAK or DEVICE_CREDENTIAL)
            .build()
    }
    // Shared by the automatic effect and the Unlock button. Without a prompt it shows a message
    // instead of failing.
    val ask = {
        if (prompt == null) error = "Unlocking needs the app's main window." else prompt.authenticate(info)
    }
    // The prompt can only open while the activity is in front.
    LaunchedEffect(activity) { activity?.lifecycle?.withResumed { ask() } }
    // Back must not reach the screens under the lock.
    BackHandler {}

    // The opaque background covers whatever is drawn beneath the lock.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Rounded.Lock, null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(16.dp))
            Text("SOLVERIA Books is locked", style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
            // The signed-in line appears only for a non-blank name.
            if (!userName.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "Signed in as $userName",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Spacing and text are added only while an error is set, so the layout does not leave
            // a gap otherwise.
            error?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(24.dp))
            // Lets the user retry after cancelling or after an error.
            Button(onClick = ask) { Text("Unlock") }
            Spacer(Modifier.height(8.dp))
            // Sign out is offered without authenticating first.
            TextButton(onClick = onSignOut) { Text("Sign out") }
        }
    }
}

/**
 * Follows baseContext through each wrapper until a FragmentActivity or a non-wrapper context is
 * reached. For example, a ContextThemeWrapper around the activity yields the activity.
 */
private tailrec fun Context.fragmentActivity(): FragmentActivity? = when (this) {
    is FragmentActivity -> this
    is ContextWrapper -> baseContext.fragmentActivity()
    else -> null
}

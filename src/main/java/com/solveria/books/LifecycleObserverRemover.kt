/*
 * Returned from a DisposableEffect block, it removes the given observer from the owner's lifecycle
 * when the effect is disposed.
 */
package com.solveria.books

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverRemover(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}

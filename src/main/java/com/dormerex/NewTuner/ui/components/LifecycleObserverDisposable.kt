package com.dormerex.NewTuner.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// Small DisposableEffectResult that removes the lifecycle observer on dispose.
class LifecycleObserverDisposable(
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  /**
   * Compose calls this when the effect leaves composition or its keys change, detaching the
   * observer.
   */
  override fun dispose() {
    lifecycle.removeObserver(observer)
  }
}

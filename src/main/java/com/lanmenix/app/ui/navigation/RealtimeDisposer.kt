package com.lanmenix.app.ui.navigation

import androidx.compose.runtime.DisposableEffectResult
import com.lanmenix.app.data.realtime.RealtimeManager

/** Disconnects the realtime manager when the effect leaves the composition. */
class RealtimeDisposer(
    private val realtime: RealtimeManager,
) : DisposableEffectResult {
    /**
     * Runs when the owning effect leaves composition or its keys change.
     */
    override fun dispose() {
        realtime.disconnect()
    }
}

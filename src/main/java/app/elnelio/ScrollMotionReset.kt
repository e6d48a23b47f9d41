package app.elnelio

import androidx.compose.runtime.DisposableEffectResult

/**
 * Returned from a DisposableEffect so leaving composition clears scroll motion.
 */
class ScrollMotionReset(private val state: AppState) : DisposableEffectResult {
    override fun dispose() {
        state.scrollMotion = false
    }
}

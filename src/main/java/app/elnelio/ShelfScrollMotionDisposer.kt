package app.elnelio

import androidx.compose.runtime.DisposableEffectResult

/**
 * onDispose handler of the shelf screen's DisposableEffect: switches scroll motion off.
 */
internal class ShelfScrollMotionDisposer(
    private val state: AppState,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or its keys change.
        state.scrollMotion = false
    }
}

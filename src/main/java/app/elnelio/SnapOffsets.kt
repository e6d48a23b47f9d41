/*
 * Jumps both offsets to their start positions without animating, X first and then Y; snapping
 * cancels any animation running on that offset.
 */
package app.elnelio

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapOffsets(
    offX    : Animatable<Float, AnimationVector1D>,
    startX  : Float,
    offY    : Animatable<Float, AnimationVector1D>,
    startY  : Float,
) {
    offX.snapTo(startX)
    offY.snapTo(startY)
}

/*
 * Animates the horizontal offset back to zero with the given spring and suspends until it settles
 * or is interrupted.
 */
package app.elnelio

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec

internal suspend fun springBackX(
    offX  : Animatable<Float, AnimationVector1D>,
    spec  : SpringSpec<Float>,
) {
    offX.animateTo(0f, spec)
}

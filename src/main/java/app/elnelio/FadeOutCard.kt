/*
 * Fades the card's alpha to zero and suspends until the fade finishes.
 */
package app.elnelio

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun fadeOutCard(
    cardAlpha: Animatable<Float, AnimationVector1D>,
) {
    // The fade lasts 200 ms and starts after a 70 ms delay.
    cardAlpha.animateTo(
        0f,
        tween(200, 70),
    )
}

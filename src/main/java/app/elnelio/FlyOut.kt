/*
 * Sends a card off screen according to its verdict: sideways along X for WANT and SKIP, or upward
 * along Y for WATCHED. It suspends until that single animation ends.
 */
package app.elnelio

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

internal suspend fun flyOut(
    kind   : VerdictKind,
    offX   : Animatable<Float, AnimationVector1D>,
    distX  : Float,
    durX   : Int,
    easeIn : CubicBezierEasing,
    offY   : Animatable<Float, AnimationVector1D>,
    widthPx: Float,
) {
    when (kind) {
        VerdictKind.WANT    -> offX.animateTo( distX, tween(durX, 0, easeIn))
        VerdictKind.SKIP    -> offX.animateTo(-distX, tween(durX, 0, easeIn))
        // The card rises to 1.4 times the width above its start, over a fixed 270 ms instead of
        // durX; offX is left as it is.
        VerdictKind.WATCHED -> offY.animateTo(-widthPx * 1.4f,
                    tween(270, 0, easeIn))
    }
}

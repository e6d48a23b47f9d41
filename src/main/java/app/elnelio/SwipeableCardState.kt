/*
 * Holds one card's animated position and opacity, plus lock and dismissal flags that Compose
 * observes.
 */
package app.elnelio

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class SwipeableCardState(
    val itemId: String
) {
    /**
     * Both offsets start at zero and alpha at one, so a new card begins centered and opaque.
     */
    val offsetX = Animatable(0f)
    val offsetY = Animatable(0f)
    val alpha = Animatable(1f)

    var inputLocked by mutableStateOf(false)
    var dismissed by mutableStateOf(false)
}

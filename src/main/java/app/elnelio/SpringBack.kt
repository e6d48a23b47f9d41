/*
 * Starts two sibling coroutines that spring both offsets back to zero with the same spec, and a
 * third that runs trackDrag over the same offsets and drag state. Only the third coroutine's Job
 * is returned.
 */
package app.elnelio

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.springBack(
    offX                 : Animatable<Float, AnimationVector1D>,
    spec                 : SpringSpec<Float>,
    offY                 : Animatable<Float, AnimationVector1D>,
    userDragging         : MutableState<Boolean>,
    currentOnDragProgress: State<(Float) -> Unit>,
    thresholdX           : Float,
    thresholdY           : Float,
    currentOnDragSigned  : State<(Float) -> Unit>,
): Job {
    // Each spring gets its own launch, so X and Y animate at the same time rather than one after
    // the other.
    launch { springBackX(offX, spec) }
    launch { springBackY(offY, spec) }
    // Cancelling this Job stops only the drag tracking; the springs keep running unless the whole
    // scope is cancelled.
    return launch {
        trackDrag(
            offX                  = offX,
            offY                  = offY,
            userDragging          = userDragging,
            currentOnDragProgress = currentOnDragProgress,
            thresholdX            = thresholdX,
            thresholdY            = thresholdY,
            currentOnDragSigned   = currentOnDragSigned,
        )
    }
}

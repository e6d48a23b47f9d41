package app.elnelio

import kotlin.math.roundToInt

/** Animation durations in ms, scaled by [scale] and never below 60 ms unless motion is off. */
data class MotionTokens(
  val mode: EnergyMode,
  val scale: Float,
  val infinite: Boolean,
  val staggerMs: Int,
) {
  /**
   * Every tier from motionFor has a scale above 0, so this is true for all of them.
   */
  val enabled: Boolean get() = scale > 0f

  /**
   * The 60 ms floor applies whenever scale > 0. In SAVER, accent is 80×0.55=44, raised to 60, and
   * enter is 340×0.55=187.
   */
  fun ms(base: Int): Int = if (scale <= 0f) 0 else (base * scale).roundToInt().coerceAtLeast(60)

  fun enter(): Int = ms(340)

  fun travel(): Int = ms(210)

  fun accent(): Int = ms(80)

  fun tap(): Int = ms(210)

  fun ambient(): Int = ms(550)

  fun drift(): Int = ms(890)

  fun exit(): Int = ms(130)
}

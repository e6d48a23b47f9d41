package app.elnelio

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * Pure: derive the tier from measured state. Animator scale 0 (the user disabled / set minimal
 * animations in Developer Options) is an explicit "no motion" request → SAVER. Charging never
 * lowers the tier (we only soften, never disable). Thresholds = very-low / low+critical tiers.
 */
fun energyModeFor(
  powerSave: Boolean,
  charging: Boolean,
  batteryPct: Int,
  animatorScale: Float,
): EnergyMode =
  when {
    // Branch order matters: power saver wins even while charging.
    powerSave -> EnergyMode.SAVER
    animatorScale <= 0f -> EnergyMode.SAVER
    // Below 15% and not charging gives SAVER, 15–34% gives BALANCED, and charging skips both. A
    // negative percentage falls through to FULL.
    batteryPct in 0..14 && !charging -> EnergyMode.SAVER
    batteryPct in 0..34 && !charging -> EnergyMode.BALANCED
    else -> EnergyMode.FULL
  }

/** Per-tier motion budget. */
fun motionFor(mode: EnergyMode): MotionTokens =
  when (mode) {
    // FULL is the only tier that allows infinite loops.
    EnergyMode.FULL -> MotionTokens(mode, 1.00f, infinite = true, staggerMs = 70)
    EnergyMode.BALANCED -> MotionTokens(mode, 0.80f, infinite = false, staggerMs = 45)
    // Saver keeps subtle essential feedback but removes decorative loops and stagger.
    EnergyMode.SAVER -> MotionTokens(mode, 0.55f, infinite = false, staggerMs = 0)
  }

/** Per-tier page budget. */
fun pageBudgetFor(mode: EnergyMode): Int =
  when (mode) {
    EnergyMode.FULL -> 4
    EnergyMode.BALANCED -> 3
    EnergyMode.SAVER -> 2
  }

/** Motion tokens for the current energy tier, defaulting to FULL. */
val LocalKinoMotion: ProvidableCompositionLocal<MotionTokens> = compositionLocalOf { motionFor(EnergyMode.FULL) }

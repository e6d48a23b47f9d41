package app.elnelio

import androidx.compose.ui.graphics.Color

/** Палитра квиза: фон, карточка, рамка, акцент, тексты и дорожка прогресса. */
data class QuizPalette(
    val dark: Boolean,
    val bg: Color,
    val card: Color,
    val border: Color,
    val accent: Color,
    val onAccent: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val track: Color,
)

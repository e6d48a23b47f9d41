package app.elnelio

/** Предлагаемый пресет: значок, название и преобразование настроек. */
data class PresetSuggestion(
    val emoji: String,
    val name: String,
    val patch: (Prefs) -> Prefs,
)

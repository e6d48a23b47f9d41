package app.elnelio

/**
 * This is 60 × 60 000 = 3 600 000 ms.
 */
const val CATALOG_TTL_MS = 60 * 60_000L // 60 мин

/** Индекс вкладки для экрана; null для WELCOME/MATCH (у них вкладки нет). */
fun tabIndexOf(screen: Screen): Int? = when (screen) {
    Screen.QUIZ  -> 0
    Screen.DECK  -> 1
    Screen.SHELF -> 2
    Screen.STATS -> 3
    Screen.WELCOME, Screen.MATCH -> null
}

/** Есть ли в строке кириллица (U+0400..U+04FF). */
internal fun String.hasCyrillic(): Boolean = any { it.code in 0x0400..0x04FF }

/**
 * Приветствие по местному часу устройства: доброе утро — [05:00,11:00), день —
 * [11:00,18:00), вечер — [18:00,23:00), иначе (ночь) — доброй ночи.
 */
fun greetingForHour(hour: Int): String = when (hour) {
    in 5..10 -> "Доброе утро"
    in 11..17 -> "Добрый день"
    in 18..22 -> "Добрый вечер"
    else -> "Доброй ночи"
}

/** Ночной режим сейчас: ON → true; OFF → false; иначе — по часу 21:00–07:00. */
fun isNightNow(prefs: Prefs): Boolean = when (prefs.nightMode) {
    "ON" -> true
    "OFF" -> false
    else -> { val h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY); h >= 21 || h < 7 }
}

package app.elnelio

/**
 * Упорядоченная цепочка «колодцев» [defs], у каждого свой курсор страниц.
 * Активный колодец — первый, чей курсор ещё не `done`. Стартовая страница
 * (`startPageFirst`) применяется только к первому колодцу.
 */
class WellCursor(
    val defs: List<WellDef>,
    startPageFirst: Int = 1,
) {
    /**
     * Only the first well honours startPageFirst; later wells always start at page 1.
     */
    val cursors: List<PageCursor> = defs.mapIndexed { i, d ->
        PageCursor(if (i == 0) startPageFirst else 1, isRandomPageWell(d)).also { c ->
            // Для стартового колодца со случайными страницами страницы до
            // `startPageFirst` считаются уже использованными.
            if (i == 0 && c.randomPages) {
                // Example: startPageFirst=3 marks pages 1 and 2 as used; startPageFirst<=1 adds
                // nothing.
                for (p in 1 until startPageFirst) c.usedRandomPages.add(p)
            }
        }
    }

    fun active(): Pair<WellDef, PageCursor>? {
        // Order of defs is priority; returns null once every cursor is done.
        val i = cursors.indexOfFirst { !it.done }
        return if (i < 0) null else defs[i] to cursors[i]
    }

    /**
     * Also true for an empty defs list.
     */
    val exhausted: Boolean get() = active() == null

    /** Есть колодец, достигший мягкого, но не жёсткого лимита. */
    val anySoftDone: Boolean get() = cursors.any { it.softDone && !it.hardDone }

    /** Сбросить мягкие лимиты у всех колодцев. */
    fun resetSoft() {
        for (c in cursors) c.resetSoft()
    }
}

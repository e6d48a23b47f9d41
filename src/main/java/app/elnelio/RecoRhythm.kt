package app.elnelio

import kotlin.collections.ArrayDeque

/**
 * Личные рекомендации: вставки в общую ленту + очередь «приоритета» (напр. после лайка).
 *
 * Ритм (тайтлы ЛЕНТЫ, к приоритету не относится): после каждых 4 нормальных карточек —
 * до 2 реко-строк подряд, затем снова 4 нормали. Счётчик нормалей переживает вызовы
 * [mix], так что «хвост» прошлой и «голова» новой страницы читаются как единый
 * бесшовный fill — реко «приезжают» равномерно, а не пачкой на границе подгрузки.
 *
 * Приоритет — жёстче: его карточки встают в начало кадра, в ОБХОД rec-ритма (не сдвигая
 * его). Так свежая приоритетная рекомендация появляется сразу, не дожидаясь 4-х
 * нормальных карточек ленты.
 */
class RecoRhythm {
    var normalsSinceReco = 0
        private set

    val priorityQueue = ArrayDeque<TitleItem>()

    /**
     * Кладёт тайтл в конец очереди приоритета. Дедуп по [TitleItem.id]: один id не
     * встанет в очередь дважды.
     */
    fun enqueuePriority(item: TitleItem) {
        // Dedup checks only items still queued, so a drained id can be enqueued again.
        if (priorityQueue.any { it.id == item.id }) return
        priorityQueue.addLast(item)
    }

    /**
     * Выкачивает до [maxN] тайтлов из очереди приоритета, фильтруя через [eligible].
     * Не-eligible — отбрасываются.
     */
    fun drainPriority(maxN: Int, eligible: (TitleItem) -> Boolean): List<TitleItem> {
        val out = ArrayList<TitleItem>()
        while (priorityQueue.isNotEmpty() && out.size < maxN) {
            // Items failing eligible are dropped, not requeued, and do not use up maxN.
            val item = priorityQueue.removeFirst()
            if (eligible(item)) out += item
        }
        return out
    }

    /**
     * Собирает кадр ленты: сначала до [PRIORITY_PER_MIX] приоритетных карточек (через
     * [drainPriority]), затем ритм из 4 нормалей + до 2 реко.
     *
     * Приоритет проверяется каждый вызов mix, даже если нормальная лента ещё не дошла до
     * пачки из 4 карточек.
     *
     * @param normals обычные тайтлы страницы
     * @param recoQueue живая очередь рекомендаций (вставленные и отброшенные реко из неё убираются)
     * @param eligible фильтр для приоритетной очереди и рекомендаций; не прошедшие отбрасываются
     */
    fun mix(
        normals: List<TitleItem>,
        recoQueue: ArrayDeque<TitleItem>,
        eligible: (TitleItem) -> Boolean,
    ): List<TitleItem> {
        val out = ArrayList<TitleItem>(normals.size + 2)
        // Приоритет — переезжает через обычную очередь, но без участия normalsSinceReco.
        if (priorityQueue.isNotEmpty()) {
            out += drainPriority(PRIORITY_PER_MIX, eligible)
        }
        for (item in normals) {
            out += item
            // Capped at 4, so when no reco is available the counter waits at 4 and the next normal
            // tries again. For example, a previous page left 3, and a new page of 5 normals gives
            // normal, reco band, then 4 normals and another band.
            if (normalsSinceReco < 4) normalsSinceReco++
            if (normalsSinceReco >= 4) {
                // Полоса: до 2 реко, затем ждём следующие 4 нормали.
                var placed = 0
                while (placed < 2 && recoQueue.isNotEmpty()) {
                    // Реко встаёт сразу за накопленными нормалями этого кадра.
                    val reco = recoQueue.removeFirst()
                    // Ineligible recos are removed from the queue for good and do not count toward
                    // the 2.
                    if (eligible(reco)) {
                        out += reco
                        placed++
                    }
                }
                // Reset only when a reco was actually placed; an empty or fully ineligible queue
                // keeps the band pending.
                if (placed > 0) normalsSinceReco = 0
            }
        }
        return out
    }

    companion object {
        /** Сколько приоритетных карточек максимум влетает в один mix-кадр. */
        const val PRIORITY_PER_MIX = 3
    }
}

package app.elnelio

/** Сортировка по убыванию популярности. */
class PopularityComparator : Comparator<TitleItem> {
    /**
     * Comparing b to a gives descending order, so popularity 9.1 sorts before 3.4.
     */
    override fun compare(a: TitleItem, b: TitleItem): Int = compareValues(b.popularity, a.popularity)
}

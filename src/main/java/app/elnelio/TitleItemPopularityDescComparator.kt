/*
 * Orders title items by popularity, highest first, by swapping the compared arguments.
 */
package app.elnelio

class TitleItemPopularityDescComparator : Comparator<TitleItem> {
    override fun compare(first: TitleItem, second: TitleItem): Int = compareValues(second.popularity, first.popularity)
}

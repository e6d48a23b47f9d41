package app.elnelio

/**
 * Grid item key by index: applies [key] to the item at that position.
 */
internal class ItemKeyLambda(
    private val key: (TitleItem) -> Any,
    private val items: List<TitleItem>,
) : Function1<Int, Any> {
    /**
     * An out-of-range index throws; grid keys must be unique among items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

package app.elnelio

/**
 * Grid item content type by index: applies [contentType] to the item at that position.
 */
internal class ItemContentTypeLambda(
    private val contentType: (TitleItem) -> Any,
    private val items: List<TitleItem>,
) : Function1<Int, Any> {
    /**
     * Items sharing a content type can reuse each other's compositions.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}

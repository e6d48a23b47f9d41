package app.elnelio

/**
 * Одна страница каталога провайдера: элементы + totalPages, если провайдер его знает.
 * totalPages=null ⇒ общее число страниц неизвестно.
 */
data class ProviderPage(
    val items: List<TitleItem>,
    val totalPages: Int?,
)

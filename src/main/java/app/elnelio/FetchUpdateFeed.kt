package app.elnelio

/** Загрузка ленты обновлений по [url] ([Api.fetchUpdateFeed]). */
suspend fun fetchUpdateFeed(url: String): String? =
    Api.fetchUpdateFeed(url)

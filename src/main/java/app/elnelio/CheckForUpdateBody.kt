package app.elnelio

/** Загрузка ленты обновлений по [url] ([Api.fetchUpdateFeed]). */
suspend fun checkForUpdateBody(url: String): String? =
    Api.fetchUpdateFeed(url)

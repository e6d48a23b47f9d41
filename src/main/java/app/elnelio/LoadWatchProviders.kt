package app.elnelio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Онлайн-просмотр — на Dispatchers.IO, вне Main. */
suspend fun loadWatchProviders(tmdbKey: String, item: TitleItem): List<Api.WatchProvider> =
    withContext(Dispatchers.IO) { fetchWatchProviders(tmdbKey, item) }

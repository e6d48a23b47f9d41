package app.elnelio

/** Загрузка каталога из хранилища. */
suspend fun loadInitialCatalog(state: AppState): Pair<List<TitleItem>, Long> = state.store.loadCatalog()

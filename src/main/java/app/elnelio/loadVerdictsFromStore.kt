/*
 * Reads stored verdicts from the store, keyed by string identifier.
 */
package app.elnelio

internal suspend fun loadVerdictsFromStore(state: AppState): Map<String, Verdict> = state.store.loadVerdicts()

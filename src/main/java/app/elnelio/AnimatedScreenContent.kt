/*
 * Picks the composable for each of the six Screen values and passes every one the same AppState;
 * adding a Screen value needs a branch here.
 */
package app.elnelio

import androidx.compose.runtime.Composable

@Composable
internal fun AnimatedScreenContent(screen: Screen, state: AppState) {
    when (screen) {
        Screen.WELCOME -> WelcomeScreen(state)
        Screen.QUIZ -> QuizScreen(state)
        Screen.DECK -> DeckScreen(state)
        Screen.SHELF -> ShelfScreen(state)
        Screen.STATS -> StatsScreen(state)
        Screen.MATCH -> MatchLobbyScreen(state)
    }
}

package app.elnelio

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.delay

/** С небольшой задержкой прокручивает [quizListState] к секции описания. */
suspend fun scrollToDescSection(
    quizListState: LazyListState,
    descSectionIndex: Int,
) {
    // Cancelling the caller during this pause skips the scroll.
    delay(350)
    quizListState.animateScrollToItem(descSectionIndex)
}

package app.elnelio

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * Defers the shareRecap call until the returned block is invoked.
 */
internal fun shareRecapAction(context: Context, scope: CoroutineScope, recap: Recap, text: String, periodGenre: RecapGenre?): () -> Unit = {
    shareRecap(context = context, scope = scope, recap = recap, text = text, periodGenre = periodGenre)
}

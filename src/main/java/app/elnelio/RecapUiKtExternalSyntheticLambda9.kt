package app.elnelio

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * Defers the RatingSha call until the returned block is invoked.
 */
internal fun recapUiLambda(context: Context, scope: CoroutineScope, recap: Recap, text: String, periodGenre: RecapGenre?): () -> Unit = {
    RatingSha(context = context, scope = scope, recap = recap, text = text, periodGenre = periodGenre)
}

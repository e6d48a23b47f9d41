/*
 * Builds a one-line summary of the title item and passes it, with a constant string, to shareText
 * when invoked.
 */
package app.elnelio

import android.content.Context

internal class ShareTitleAction(
    private val ctx: Context,
    private val t: TitleItem,
) : () -> Unit {
    override fun invoke() {
        shareText(
            ctx,
            "\u041a\u0438\u043d\u043e\u0421\u0432\u0430\u0439\u043f",
            buildString {
                append(t.title)
                // Year and rating are added only when positive, so year 2010 and rating 8.0 give
                // "Title (2010) — … 8.0".
                if (t.year > 0) append(" (${t.year})")
                if (t.rating > 0) append(" — \u2605 ${"%.1f".format(t.rating)}")
            },
        )
    }
}

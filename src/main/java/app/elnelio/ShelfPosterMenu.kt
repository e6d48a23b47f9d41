/*
 * Fills a dropdown menu for one shelf entry with three items: transfer, share and remove. Each
 * click first runs the dismiss callback and then the chosen action. The callbacks are read from
 * State at click time, so the latest lambdas run.
 */
package app.elnelio

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class ShelfPosterMenu(
    private val v: Verdict,
    private val onMenuDismiss: State<() -> Unit>,
    private val onTransfer: State<(VerdictKind) -> Unit>,
    private val onShare: State<() -> Unit>,
    private val onRemove: State<() -> Unit>,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        // Only a WANT entry is offered a move to WATCHED. Any other kind, SKIP included, falls to
        // the else branch and is offered a move to WANT.
        if (v.kind == VerdictKind.WANT) {
            DropdownMenuItem(
                text = { Text("Перенести → Смотрел(а)") },
                onClick = {
                    onMenuDismiss.value()
                    onTransfer.value(VerdictKind.WATCHED)
                },
            )
        } else {
            DropdownMenuItem(
                text = { Text("Перенести → Хочу") },
                onClick = {
                    onMenuDismiss.value()
                    onTransfer.value(VerdictKind.WANT)
                },
            )
        }
        DropdownMenuItem(
            text = { Text("Поделиться") },
            onClick = { onMenuDismiss.value(); onShare.value() },
        )
        DropdownMenuItem(
            text = { Text("Удалить из списка") },
            onClick = { onMenuDismiss.value(); onRemove.value() },
        )
    }
}

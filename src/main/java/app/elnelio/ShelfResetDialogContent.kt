/*
 * Renders the inside of the shelf reset confirmation as a padded column of three texts above a row
 * of two equal-width buttons. Both buttons close the dialog by writing false into the
 * showResetDialog MutableState that the caller passes in. Only the second button calls
 * AppState.resetShelfData, and it does so before closing. The class is itself the composable
 * content lambda, so an instance can be handed straight to a ColumnScope content slot.
 */
package app.elnelio

import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

/**
 * Card content of the shelf reset confirmation: warning texts plus cancel and reset buttons.
 */
internal class ShelfResetDialogContent(
    private val state: AppState,
    private val showResetDialog: MutableState<Boolean>,
) : @androidx.compose.runtime.Composable (androidx.compose.foundation.layout.ColumnScope) -> Unit {

    /**
     * Builds its own Column with 20dp padding, so the layout does not depend on the scope argument
     * it receives.
     */
    @androidx.compose.runtime.Composable
    override fun invoke(scope: androidx.compose.foundation.layout.ColumnScope) {
        androidx.compose.foundation.layout.Column(
            modifier = androidx.compose.ui.Modifier.padding(20.dp),
        ) {
            androidx.compose.material3.Text(
                "\u0412\u044b \u0443\u0432\u0435\u0440\u0435\u043d\u044b?",
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
            )
            // The two 8dp spacers separate the texts, and a 14dp spacer sets the buttons a little
            // further apart from them.
            androidx.compose.foundation.layout.Spacer(
                androidx.compose.ui.Modifier.height(8.dp),
            )
            androidx.compose.material3.Text(
                "\u042d\u0442\u043e \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435 \u043d\u0435\u043e\u0431\u0440\u0430\u0442\u0438\u043c\u043e. \u0423\u0434\u0430\u043b\u044f\u0442\u0441\u044f \u0432\u0441\u0435 \u043e\u0442\u043c\u0435\u0442\u043a\u0438 \u043f\u043e\u043b\u043a\u0438: \u00ab\u0425\u043e\u0447\u0443\u00bb, \u00ab\u0421\u043c\u043e\u0442\u0440\u0435\u043b\u00bb " +
                    "\u0438 \u00ab\u041d\u0435 \u043c\u043e\u0451\u00bb, \u043b\u0438\u0447\u043d\u044b\u0435 \u043e\u0446\u0435\u043d\u043a\u0438 \u0437\u0432\u0451\u0437\u0434\u0430\u043c\u0438, \u043e\u0442\u043c\u0435\u0442\u043a\u0438 \u00ab\u043d\u0430 \u0432\u044b\u0445\u043e\u0434\u043d\u044b\u0435\u00bb, " +
                    "\u0438\u0441\u0442\u043e\u0440\u0438\u044f \u0432\u043e\u0437\u0432\u0440\u0430\u0442\u0430 \u043a\u0430\u0440\u0442\u043e\u0447\u0435\u043a \u0438 \u0442\u0435\u043a\u0443\u0449\u0430\u044f \u043a\u043e\u043b\u043e\u0434\u0430.",
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            )
            androidx.compose.foundation.layout.Spacer(
                androidx.compose.ui.Modifier.height(8.dp),
            )
            // Drawn in onBackground at 75% alpha, so this line reads dimmer than the two texts
            // above it.
            androidx.compose.material3.Text(
                "\u041a\u043b\u044e\u0447 TMDB \u0438 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0442\u0441\u044f.",
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                color = androidx.compose.material3.MaterialTheme.colorScheme.onBackground
                    .copy(alpha = 0.75f),
            )
            androidx.compose.foundation.layout.Spacer(
                androidx.compose.ui.Modifier.height(14.dp),
            )
            // The two buttons share the width left after the 10dp gap through weight(1f), so a
            // 300dp row gives each button 145dp.
            androidx.compose.foundation.layout.Row(
                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
                verticalAlignment = androidx.compose.ui.Alignment.Top,
            ) {
                // remember has no keys, so one lambda is kept across recompositions and it keeps
                // writing to the showResetDialog captured when it was first built.
                val hide = remember { { showResetDialog.value = false } }
                // Content padding is 8dp at the sides and 0 vertically, and the 52dp minimum keeps
                // the height from dropping below that while still letting it grow with its
                // content.
                androidx.compose.material3.OutlinedButton(
                    onClick = hide,
                    modifier = androidx.compose.ui.Modifier
                        .weight(1f)
                        .defaultMinSize(minHeight = 52.dp),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(
                        start = 8.dp,
                        top = 0.dp,
                        end = 8.dp,
                        bottom = 0.dp,
                    ),
                ) {
                    androidx.compose.material3.Text("\u041e\u0442\u043c\u0435\u043d\u0430")
                }
                // Keyed on state, so the lambda is rebuilt when a different AppState instance
                // arrives; a new showResetDialog alone does not rebuild it.
                androidx.compose.material3.Button(
                    onClick = remember(state) {
                        {
                            // The reset runs before the hide, so if resetShelfData throws, the
                            // false write is never reached and the dialog stays open.
                            state.resetShelfData()
                            showResetDialog.value = false
                        }
                    },
                    modifier = androidx.compose.ui.Modifier
                        .weight(1f)
                        .defaultMinSize(minHeight = 52.dp),
                    colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                        containerColor = androidx.compose.material3.MaterialTheme.colorScheme.error,
                        contentColor = androidx.compose.material3.MaterialTheme.colorScheme.onError,
                    ),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(
                        start = 8.dp,
                        top = 0.dp,
                        end = 8.dp,
                        bottom = 0.dp,
                    ),
                ) {
                    // The text colour is set to onError directly, matching the button's
                    // contentColor, so the label keeps its contrast against the error-coloured
                    // container.
                    androidx.compose.material3.Text(
                        "\u0421\u0431\u0440\u043e\u0441\u0438\u0442\u044c",
                        color = androidx.compose.material3.MaterialTheme.colorScheme.onError,
                    )
                }
            }
        }
    }
}

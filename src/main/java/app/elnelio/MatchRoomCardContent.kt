/*
 * Renders one card of a match deck as a vertical stack: an optional cropped poster, the title, a
 * line with year and kind, up to four lines of overview, and each side's verdict on this card if
 * one is recorded. Three equal-width buttons close the card. Each hands the card, one VerdictKind,
 * and the session, app state and room index it received to matchRoomVerdict.
 */
package app.elnelio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
internal fun MatchRoomCardContent(
    card: MatchDeckCard,
    palette: QuizPalette,
    session: MatchSession,
    state: AppState,
    roomIndex: MutableState<Int>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // With no poster no image is drawn and no space is kept for it, so the title moves to the
        // top.
        if (card.poster != null) {
            AsyncImage(
                model = card.poster,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(320.dp)
                    .clip(RoundedCornerShape(16.dp)),
                contentScale = ContentScale.Crop,
            )
        }
        Text(card.title, color = palette.textPrimary, style = MaterialTheme.typography.titleLarge)
        // The year and a separator are added only for a positive year, so year 2010 on a MOVIE
        // gives "2010 · Фильм" and year 0 gives just "Фильм". Any type other than MOVIE gets the
        // series label.
        val meta = buildString {
            if (card.year > 0) append("${card.year} · ")
            append(if (card.type == MediaType.MOVIE) "Фильм" else "Сериал")
        }
        Text(meta, color = palette.textSecondary, style = MaterialTheme.typography.bodyMedium)
        // A blank overview adds no Text, so the column inserts no extra 10.dp gap for it.
        if (card.overview.isNotBlank()) {
            Text(
                card.overview,
                color = palette.textPrimary,
                maxLines = 4,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Both maps are looked up by card.id; null means that side has no verdict for this card
        // yet.
        val mine = session.myVerdicts[card.id]
        val theirs = session.partnerVerdicts[card.id]
        // The row is built only when at least one verdict exists; an empty row would still be a
        // child and take a spacing gap.
        if (mine != null || theirs != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                if (mine != null) {
                    Text(
                        "Вы: ${verdictWord(mine)}",
                        color = palette.textSecondary,
                        fontSize = 13.sp,
                    )
                }
                if (theirs != null) {
                    Text(
                        "Партнёр: ${verdictWord(theirs)}",
                        color = palette.textSecondary,
                        fontSize = 13.sp,
                    )
                }
            }
        }
        // Each button has weight 1f, so the three split the width equally, and each is at least
        // 52.dp tall.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Every button calls the same handler and differs only in the VerdictKind it passes.
            OutlinedButton(
                onClick = { matchRoomVerdict(session, state, roomIndex, card, VerdictKind.SKIP) },
                modifier = Modifier.weight(1f).defaultMinSize(minHeight = 52.dp),
                shape = RoundedCornerShape(14.dp),
            ) {
                Text("Пока рано")
            }
            OutlinedButton(
                onClick = { matchRoomVerdict(session, state, roomIndex, card, VerdictKind.WATCHED) },
                modifier = Modifier.weight(1f).defaultMinSize(minHeight = 52.dp),
                shape = RoundedCornerShape(14.dp),
            ) {
                Text("Посмотрели")
            }
            // Only this WANT button is filled and uses the palette's accent colours; the other two
            // are outlined.
            Button(
                onClick = { matchRoomVerdict(session, state, roomIndex, card, VerdictKind.WANT) },
                modifier = Modifier.weight(1f).defaultMinSize(minHeight = 52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = palette.accent,
                    contentColor = palette.onAccent,
                ),
            ) {
                Text("Хочу")
            }
        }
    }
}

package app.elnelio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

const val RECAP_FILE_AUTHORITY = "app.elnelio.fileprovider"

/** Делится картинкой итогов: рисует карточку в кэш (shareRecapFile) и открывает выбор приложений с [text]. */
internal fun shareRecap(context: Context, scope: CoroutineScope, recap: Recap, text: String, periodGenre: RecapGenre?) {
    scope.launch {
        val file = withContext(Dispatchers.IO, shareRecapFile(context, recap))
        context.startActivity(recapShareIntent(context, file, text, "Мои итоги · ${recap.label}" + (periodGenre?.let { " · ${it.label}" } ?: "")))
    }
}

/** Выбор приложений для ACTION_SEND картинки [file] через FileProvider, с правом чтения URI. */
internal fun recapShareIntent(ctx: Context, file: File, text: String, subject: String): Intent {
    val uri = FileProvider.getUriForFile(ctx, RECAP_FILE_AUTHORITY, file)
    val send = Intent(Intent.ACTION_SEND).setType("image/png")
        .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, subject)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    return Intent.createChooser(send, "Поделиться итогами").apply { if (ctx !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
}

/** Рисует карточку итогов 1080×1350 (архетип, цифры, жанры, лучшее, серия, достижения) в PNG в кэше приложения. */
fun buildRecapCardFile(ctx: Context, recap: Recap): File {
    val w = 1080
    val bmp = Bitmap.createBitmap(w, 1350, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    c.drawColor(0xFF121018.toInt())
    val tp = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    var y = 90f
    fun block(text: String, size: Float, color: Long, bold: Boolean = false) {
        tp.textSize = size; tp.color = color.toInt(); tp.isFakeBoldText = bold
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, tp, w - 144).build()
        c.save(); c.translate(72f, y); layout.draw(c); c.restore()
        y += layout.height + size * 0.6f
    }
    val n = recap.numbers
    block("Мои итоги · ${recap.label}", 36f, 0xFFB8B3C7)
    block("${recap.archetypeEmoji} ${recap.archetypeTitle}", 68f, 0xFFFFFFFF, true)
    block(recap.heroLine, 36f, 0xFFFF6B6E)
    block(
        "Просмотрено: ${n.watched} · фильмов ${n.movies} · сериалов ${n.series}\n" +
            "Часов: ${"%.1f".format(n.hours)} · сеансов ${n.sessions}" +
            (if (n.ratedCount > 0) " · средняя оценка ${"%.1f".format(n.avgRating)}" else ""),
        38f, 0xFFFFFFFF,
    )
    recap.genres.take(5).forEach { g ->
        block("${g.label} · ${g.share}%", 34f, 0xFFE6E1F0)
        fill.color = 0xFF2A2733.toInt()
        c.drawRoundRect(RectF(72f, y - 14f, w - 72f, y + 4f), 9f, 9f, fill)
        fill.color = (statsGenreColor(g.label) ?: 0xFF8B5CF6).toInt()
        c.drawRoundRect(RectF(72f, y - 14f, 72f + (w - 144) * g.share / 100f, y + 4f), 9f, 9f, fill)
        y += 24f
    }
    recap.best?.let { block("Лучшее: ${it.title}" + (if (it.year > 0) " (${it.year})" else ""), 38f, 0xFFFFFFFF, true) }
    block("Серия: ${recap.streakDays} дн. подряд", 34f, 0xFFE6E1F0)
    val got = recap.achievements.filter { it.unlocked }
    block("Достижения: ${got.size} из ${recap.achievements.size} " + got.joinToString("") { it.emoji }, 34f, 0xFFE6E1F0)
    val file = File(ctx.cacheDir, "recap-${recap.period.name.lowercase()}.png")
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    bmp.recycle()
    return file
}

/*
 * Draws a 1080×1920 summary image of one training session, saves it as a PNG in the app cache and
 * can then offer it through a share chooser. create paints the card from top to bottom:
 * background, header, experience and target names, an optional note, a headline percentage, two
 * progress cards, three stats, an elevation chart, a legend, the date and a footer. Vertical
 * positions pass down the page from measured text heights, so a taller name pushes later blocks
 * lower. All helpers share one Paint, so each resets color, shader and style through fill or text
 * before it draws. open shares a file such as the one create returns through a FileProvider.
 */
package mx.lanrilix.training.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Shader
import android.graphics.Typeface
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

import androidx.core.content.FileProvider
import androidx.core.graphics.withScale
import androidx.core.graphics.withTranslation

import java.io.File
import java.io.FileNotFoundException
import java.util.UUID

import mx.lanrilix.training.R
import mx.lanrilix.training.core.GoalProgress
import mx.lanrilix.training.core.HeightSample
import mx.lanrilix.training.core.RoutePoint
import mx.lanrilix.training.core.RouteSimulation
import mx.lanrilix.training.core.ShareNote
import mx.lanrilix.training.core.TrackPoint
import mx.lanrilix.training.core.TrainingMode
import mx.lanrilix.training.core.TrainingProgressCalculator
import mx.lanrilix.training.core.TrainingSession
import mx.lanrilix.training.core.comparisonPercent
import mx.lanrilix.training.core.recordedProfile

object ResultShare {
    /**
     * Builds the whole image and writes it to cacheDir/results. It throws FileNotFoundException
     * when the output stream cannot be opened. An empty route leaves the reference profile empty.
     */
    @Throws(FileNotFoundException::class)
    fun create(
        context: Context,
        session: TrainingSession,
        track: List<TrackPoint>,
        route: List<RoutePoint> = emptyList(),
        catalogMaximum: Double? = null,
        note: String = "",
        catalogExperience: String? = null,
    ): File {
        val w = 1080
        val h = 1920
        val image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image)
        val blue = Color.rgb(53, 153, 202)
        val navy = Color.rgb(7, 30, 76)
        val yellow = Color.rgb(251, 231, 21)
        val paper = Color.WHITE
        val sky = Color.rgb(121, 215, 250)
        val head = Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC)
        val body = Typeface.create("sans-serif", Typeface.NORMAL)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        // With a null source rect the whole decoded bitmap is stretched over the full canvas, so
        // its aspect ratio is not preserved. The bitmap is drawn only once, which is why it is
        // recycled right after.
        val background = BitmapFactory.decodeResource(context.resources, R.drawable.share_sports_background)
        canvas.drawBitmap(
            background,
            null,
            android.graphics.RectF(0f, 0f, w.toFloat(), h.toFloat()),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
        background.recycle()

        text(paint, head, body, canvas, "VISITANEPALMX TRAINING", 64f, 78f, 26f, paper, true)
        text(paint, head, body, canvas, if (session.mode == TrainingMode.FREE) "MODO LIBRE" else "MODO RUTA", 64f, 109f, 25f, yellow, true)
        polygon(canvas, paint, yellow, 64f, 126f, 280f, 122f, 64f, 133f)

        val logo = BitmapFactory.decodeResource(context.resources, R.drawable.logo_lanrilix)
        // Keeps the logo's aspect ratio at a height of 99 px. For example, a 300×100 logo becomes
        // 297 px wide. The right edge is fixed at 1016, so a wider logo grows to the left.
        val logoWidth = 99f * logo.width / logo.height
        val logoPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            // SRC_IN paints every visible logo pixel in the paper color and keeps the logo's own
            // alpha.
            colorFilter = PorterDuffColorFilter(paper, PorterDuff.Mode.SRC_IN)
        }
        canvas.drawBitmap(logo, null, android.graphics.RectF(1016f - logoWidth, 40f, 1016f, 139f), logoPaint)

        // Whether comparisonPercent returns a value decides most labels below. With no value the
        // image uses the free-training wording and the cards show dashes.
        val achieved = session.comparisonPercent()
        val hasComparison = achieved != null
        val progress = TrainingProgressCalculator.calculate(session)
        text(paint, head, body, canvas, if (hasComparison) "Mi entrenamiento de hoy me llevó a:" else "Mi entrenamiento de hoy", 64f, 184f, 32f, paper, true)
        // The name falls back in order: the session's experience, then catalogExperience, then a
        // placeholder chosen by whether a comparison exists.
        val name = session.experience.ifBlank { catalogExperience.orEmpty() }.ifBlank {
            if (hasComparison) "Experiencia no disponible" else "Modo Libre"
        }
        // fitted draws from a top edge, not a baseline, and returns the real layout height, so the
        // target line can be stacked right under the name.
        val nameHeight = fitted(canvas, head, name, 64f, 205f, 936, 100f, 136, 2)
        val experienceBottom = 205f + nameHeight
        val targetTop = experienceBottom + 12f
        val targetHeight = fitted(
            canvas, head,
            if (hasComparison) session.targetName else "Entrenamiento sin tramo comparable",
            64f, targetTop, 936, 46f, 96, 2, sky,
        )
        val targetBottom = targetTop + targetHeight
        val whatIDidTop = targetBottom + 22f

        // The note panel is drawn, and 104 px reserved for it, only when the normalized and
        // trimmed note is non-empty.
        val sharedNote = ShareNote.normalize(note).trim()
        if (sharedNote.isNotEmpty()) {
            // The shader stays on the shared paint until the next fill call clears it; polygon
            // does this right after drawRect. Alpha 0xBB holds up to 85% of the 48..740 span and
            // then fades to zero, and CLAMP keeps the strip from 740 to 760 transparent.
            paint.shader = LinearGradient(
                48f, 0f, 740f, 0f,
                intArrayOf(0xBB071E4C.toInt(), 0xBB071E4C.toInt(), 0x00071E4C),
                floatArrayOf(0f, .85f, 1f), Shader.TileMode.CLAMP,
            )
            canvas.drawRect(48f, whatIDidTop - 8f, 760f, whatIDidTop + 100f, paint)
            polygon(canvas, paint, yellow, 52f, whatIDidTop, 57f, whatIDidTop, 48f, whatIDidTop + 90f)
            text(paint, head, body, canvas, "¿QUÉ HICE HOY?", 68f, whatIDidTop + 19f, 21f, yellow, true)
            fitted(canvas, head, sharedNote, 68f, whatIDidTop + 29f, 616, 31f, 70, 2)
        }
        // Keeps the headline no higher than 478. For example, if the name and target layouts
        // measure 100 and 46, whatIDidTop is 385 and dataTop is 478. With a note it is max(478,
        // 489) = 489.
        val dataTop = maxOf(478f, whatIDidTop + if (sharedNote.isNotEmpty()) 104f else 0f)

        val percentText = if (hasComparison) "$achieved%" else "MI RETO"
        // line only ever shrinks the 225 px size so that the text fits within 640 px.
        line(paint, head, body, canvas, percentText, 56f, dataTop + 183f, 640f, 225f, yellow, true)
        line(paint, head, body, canvas, if (hasComparison) "DEL OBJETIVO ALCANZADO" else "ENTRENAMIENTO REGISTRADO", 64f, dataTop + 223f, 750f, 30f, paper, true)
        polygon(
            canvas, paint, yellow,
            60f, dataTop + 244f, 627f, dataTop + 234f, 438f, dataTop + 249f, 60f, dataTop + 255f,
        )

        val cardTop = dataTop + 280f
        // Draws one 462×320 card with two opposite corners cut off at 24 px. It uses cardTop and
        // the shared paint and canvas. Kind 0 shows the pin icon and distance values; any other
        // kind shows the ascent values.
        fun drawCard(left: Float, label: String, value: GoalProgress, accent: Int, kind: Int) {
            val shape = android.graphics.Path().apply {
                moveTo(left + 24f, cardTop)
                lineTo(left + 462f, cardTop)
                lineTo(left + 462f, cardTop + 296f)
                lineTo(left + 438f, cardTop + 320f)
                lineTo(left, cardTop + 320f)
                lineTo(left, cardTop + 24f)
                close()
            }
            // The same path is filled first and then stroked with the accent color. The style goes
            // back to FILL so the next drawing calls fill shapes.
            fill(paint, 0xD0071E4C.toInt())
            canvas.drawPath(shape, paint)
            paint.color = accent; paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f
            canvas.drawPath(shape, paint)
            paint.style = Paint.Style.FILL
            // Small accent triangles on the two cut corners.
            polygon(canvas, paint, accent, left, cardTop + 24f, left + 24f, cardTop, left + 40f, cardTop, left, cardTop + 40f)
            polygon(canvas, paint, accent, left + 462f - 40f, cardTop + 320f, left + 462f, cardTop + 280f, left + 462f, cardTop + 296f, left + 438f, cardTop + 320f)
            icon(sky, canvas, paint, navy, kind, left + 57f, cardTop + 55f, accent, .82f)

            line(paint, head, body, canvas, label, left + 108f, cardTop + 63f, 332f, 26f, paper, true)
            // A goal is only shown when there is a comparison and this goal is required.
            val hasGoal = hasComparison && value.required
            // The 1e-9 lets exact fractions survive floating-point error: 0.29 * 100 evaluates to
            // 28.999999999999996 and still shows 29%. floor keeps 0.996 at 99% rather than
            // rounding it up to 100%.
            val percentText = if (hasGoal) {
                "${Math.floor(value.fraction * 100 + 1e-9).toInt()}%"
            } else "—"
            // Typeface and size are set before measuring so the width matches what text draws,
            // which centers the number in the 462 px card.
            paint.typeface = head; paint.textSize = 128f
            val width = paint.measureText(percentText)
            text(paint, head, body, canvas, percentText, left + (462f - width) / 2f, cardTop + 193f, 128f, accent, true)
            val barLeft = left + 28f
            val barRight = left + 462f - 28f
            val barTop = cardTop + 216f
            val barHeight = 28f
            paint.color = 0xFF35517F.toInt()
            // The grey track spans the full bar. The accent copy is drawn at full width but
            // clipped to the fraction; for example, 0.5 clips at 203 of 406 px. Because the shape
            // itself ends at barRight, a fraction above 1 cannot overflow the track.
            canvas.drawRoundRect(barLeft, barTop, barRight, barTop + barHeight, 14f, 14f, paint)
            if (hasGoal && value.fraction > 0.0) {
                // save and restore keep the clip from affecting anything drawn later.
                canvas.save()
                canvas.clipRect(barLeft, barTop, barLeft + (barRight - barLeft) * value.fraction.toFloat(), barTop + barHeight)
                paint.color = accent
                canvas.drawRoundRect(barLeft, barTop, barRight, barTop + barHeight, 14f, 14f, paint)
                canvas.restore()
            }
            // targetDistanceKm is multiplied by 1000 so that both values go to distance() in the
            // same unit as distanceM.
            val completedText = if (kind == 0) distance(session.distanceM) else meters(session.elevationGainM)
            val targetText = if (kind == 0) distance(session.targetDistanceKm * 1000) else meters(session.targetGainM)
            line(paint, head, body, canvas, if (hasGoal) "$completedText / $targetText" else completedText, barLeft, cardTop + 292f, 406f, 34f, paper, true)
            if (!hasGoal) {
                line(paint, head, body, canvas, if (hasComparison) "Sin objetivo definido" else "Sin tramo comparable", barLeft, cardTop + 309f, 406f, 16f, sky, false)
            }
        }
        // The cards start at 64 and 554, which leaves a 28 px gap and puts the right card's edge
        // at 1016.
        drawCard(64f, "DISTANCIA", progress.distance, sky, 0)
        drawCard(554f, "ALTURA GANADA", progress.ascent, yellow, 1)
        val activityText = if (hasComparison) "Distancia + altura ganada" else "Tu actividad registrada"
        // Measures with the same typeface and size that text will use, so the caption is centered.
        paint.textSize = 21f; paint.typeface = body
        text(paint, head, body, canvas, activityText, (w - paint.measureText(activityText)) / 2f, cardTop + 351f, 21f, sky, false)

        val statsTop = cardTop + 383f
        fun stat(index: Int, label: String, value: String, kind: Int) {
            // Three columns placed 326 px apart, at 64, 390 and 716.
            val left = 64f + index * 326f
            icon(sky, canvas, paint, navy, kind, left + 30f, statsTop + 26f, sky, .73f)
            val textLeft = left + 76f
            line(paint, head, body, canvas, label, textLeft, statsTop + 12f, 224f, 20f, sky, true)
            line(paint, head, body, canvas, value, textLeft, statsTop + 53f, 224f, 38f, paper, true)
        }
        // Whole minutes come from integer division, so seconds are dropped. For example, 5,430,000
        // ms is 90 min and shows as "1 h 30 min"; anything under 60 shows only minutes.
        stat(
            0,
            "TIEMPO",
            session.activeElapsedMs.div(60000).let { if (it >= 60) "${it / 60} h ${it % 60} min" else "$it min" },
            3,
        )
        stat(1, "ELEV. MÁX.", meters(session.maxElevationM), 2)
        stat(2, "ALTURA PERDIDA", meters(session.elevationLossM), 4)

        val profileTop = statsTop + 132f
        val profile = track.recordedProfile()
        val simulation = RouteSimulation(route)
        // Pairs each route point's altitude with the value at the same index in
        // simulation.distancesM.
        val reference = route.mapIndexed { index, point ->
            HeightSample(simulation.distancesM[index], point.altitudeM)
        }
        // Only non-null, finite altitudes from both series set the scale. If there are none, the
        // placeholder panel is drawn instead.
        val finite = (profile + reference).mapNotNull { it.altitudeM?.takeIf(Double::isFinite) }
        if (finite.isNotEmpty()) {
            // Snaps the range outward to multiples of 500 m with a span of at least 500. For
            // example, readings from 2310 to 4120 give 2000..4500. Distance is rounded up to whole
            // kilometres, with at least 1000 m.
            val minAltitude = kotlin.math.floor(finite.min() / 500.0) * 500.0
            val maxAltitude = maxOf(minAltitude + 500.0, kotlin.math.ceil(finite.max() / 500.0) * 500.0)
            val maxDistance = maxOf(1000.0, kotlin.math.ceil(((profile + reference).maxOfOrNull(HeightSample::distanceM) ?: 0.0) / 1000.0) * 1000.0)
            val left = 132f
            val right = 1000f
            val top = profileTop
            val bottom = 1670f
            // x maps 0..maxDistance onto 132..1000. y is inverted, so minAltitude lands on 1670
            // and maxAltitude on profileTop.
            fun x(distance: Double): Float = left + ((distance / maxDistance) * (right - left)).toFloat()
            fun y(altitude: Double): Float = bottom - (((altitude - minAltitude) / (maxAltitude - minAltitude)) * (bottom - top)).toFloat()

            // Faint decorative mountain silhouettes behind the chart.
            polygon(
                canvas, paint, 0x12FFFFFF,
                280f, 1650f, 532f, top + 75f, 669f, 1525f, 768f, top + 165f, 946f, 1650f,
            )
            polygon(
                canvas, paint, 0x16FFFFFF,
                532f, top + 75f, 463f, top + 161f, 510f, top + 140f, 546f, top + 161f, 570f, top + 135f,
            )
            text(paint, head, body, canvas, "Elevación · m s. n. m.", 64f, profileTop - 34f, 20f, paper, true)
            // The grid step is a quarter of the range, rounded up to 500. For 2000..4500 the
            // quarter is 625, which rounds to 1000, so lines appear at 2000, 3000 and 4000, and
            // 4500 is not reached.
            val gridAltitude = maxOf(500.0, kotlin.math.ceil((maxAltitude - minAltitude) / 4.0 / 500.0) * 500.0)
            var altitude = minAltitude
            while (altitude <= maxAltitude) {
                fill(paint, 0x32FFFFFF); paint.strokeWidth = 1f
                canvas.drawLine(left, y(altitude), right, y(altitude), paint)
                // text does not reset alignment, so it is set on the shared paint here and put
                // back to LEFT afterwards for later callers.
                paint.textAlign = Paint.Align.RIGHT
                text(paint, head, body, canvas, altitude.toInt().toString(), left - 14f, y(altitude) + 6f, 18f, paper, false)
                paint.textAlign = Paint.Align.LEFT
                altitude += gridAltitude
            }
            // Limits the axis to about eight or fewer labels. For maxDistance 23000 the step is
            // ceil(23/8) = 3, giving labels 0, 3 … 21.
            val step = maxOf(1, kotlin.math.ceil(maxDistance / 1000.0 / 8.0).toInt())
            for (kilometer in 0..(maxDistance / 1000.0).toInt() step step) {
                fill(paint, 0x22FFFFFF); paint.strokeWidth = 1f
                canvas.drawLine(x(kilometer * 1000.0), top, x(kilometer * 1000.0), bottom, paint)
                paint.textAlign = Paint.Align.CENTER
                text(paint, head, body, canvas, kilometer.toString(), x(kilometer * 1000.0), bottom + 27f, 18f, paper, false)
                paint.textAlign = Paint.Align.LEFT
            }
            fill(paint, 0x99FFFFFF.toInt()); paint.strokeWidth = 2f
            canvas.drawLine(left, top, left, bottom, paint)
            canvas.drawLine(left, bottom, right, bottom, paint)
            paint.textAlign = Paint.Align.RIGHT
            text(paint, head, body, canvas, "Kms", right, bottom + 47f, 18f, paper, true)
            paint.textAlign = Paint.Align.LEFT
            // The reference is drawn first in white and the recorded profile in yellow on top of
            // it.
            listOf(reference to paper, profile to yellow).forEach { (samples, color) ->
                val path = android.graphics.Path()
                var started = false
                samples.forEach { sample ->
                    val value = sample.altitudeM?.takeIf(Double::isFinite) ?: run {
                        started = false; return@forEach
                    }
                    if (!started) path.moveTo(x(sample.distanceM), y(value)) else path.lineTo(x(sample.distanceM), y(value))
                    started = true
                }
                paint.color = color; paint.style = Paint.Style.STROKE; paint.strokeWidth = 5f
                paint.strokeCap = Paint.Cap.ROUND; paint.strokeJoin = Paint.Join.ROUND
                canvas.drawPath(path, paint)
                // Marks the highest finite sample of each series. Its label is clamped to stay 60
                // px inside the plot sides and no higher than top - 8.
                samples.filter { it.altitudeM?.isFinite() == true }.maxByOrNull { it.altitudeM!! }?.let { sample ->
                    paint.color = color; paint.style = Paint.Style.FILL
                    canvas.drawCircle(x(sample.distanceM), y(sample.altitudeM!!), 7f, paint)
                    paint.textAlign = Paint.Align.CENTER
                    text(
                        paint, head, body, canvas, meters(sample.altitudeM),
                        x(sample.distanceM).coerceIn(left + 60f, right - 60f), (y(sample.altitudeM!!) - 18f).coerceAtLeast(top - 8f),
                        21f, color, true,
                    )
                    paint.textAlign = Paint.Align.LEFT
                }
            }
        } else {
            text(paint, head, body, canvas, "PERFIL DE ALTURA", 64f, profileTop - 34f, 22f, paper, true)
            paint.color = 0x14FFFFFF; canvas.drawRoundRect(64f, profileTop + 6f, 1016f, 1670f, 22f, 22f, paint)
            text(paint, head, body, canvas, "Sin lecturas de altura disponibles", 100f, 1475f - (1284f - profileTop) / 2f, 32f, paper, false)
        }
        // These labels check only for non-null altitudes, not for finite ones.
        val myProfileLabel = if (profile.any { it.altitudeM != null }) "Mi perfil de altura" else "Mi perfil no disponible"
        legend(canvas, paint, head, body, myProfileLabel, 64f, yellow)
        val officialLabel = if (reference.any { it.altitudeM != null }) "Perfil Real del Himalaya" else "Perfil del Himalaya no disponible"
        legend(canvas, paint, head, body, officialLabel, 365f, paper)
        val dateText = dateLabel(session.startedAt)
        paint.typeface = body; paint.textSize = 18f
        // The date is measured in the body face at 18 px so it can be right-aligned at 1016.
        val dateWidth = paint.measureText(dateText)
        text(paint, head, body, canvas, dateText, 1016f - dateWidth, 1783f, 18f, paper, false)

        // White footer band with a slanted top edge, plus sky and blue accent strips.
        polygon(canvas, paint, Color.WHITE, 0f, 1836f, w.toFloat(), 1810f, w.toFloat(), h.toFloat(), 0f, h.toFloat())
        polygon(canvas, paint, sky, 0f, 1819f, 314f, 1805f, 0f, 1832f)
        polygon(canvas, paint, blue, 737f, h.toFloat(), w.toFloat(), 1888f, w.toFloat(), 1902f, 907f, h.toFloat())
        val footer = "Tu próxima aventura comienza entrenando."
        paint.typeface = head; paint.textSize = 34f
        val footerWidth = paint.measureText(footer)
        text(paint, head, body, canvas, footer, (w - footerWidth) / 2f, 1885f, 34f, navy, true)
        val directory = File(context.cacheDir, "results")
        // The result of mkdirs is not checked. If the directory is missing, outputStream throws
        // the declared FileNotFoundException.
        directory.mkdirs()
        // Drop cached result images older than a week.
        directory.listFiles()?.filter {
            it.isFile && it.lastModified() < System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1_000
        }?.forEach(File::delete)
        // A random UUID name keeps a new image from overwriting one that may still be shared.
        val file = File(directory, "VN-Training-${UUID.randomUUID()}.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        image.recycle()
        logo.recycle()
        return file
    }

    /**
     * Every helper calls this first so that a gradient left by the note panel, or a stroke style,
     * does not leak into the next shape.
     */
    private fun fill(paint: Paint, color: Int) {
        paint.color = color
        paint.shader = null
        paint.style = Paint.Style.FILL
    }

    /**
     * Draws at baseline y. bold picks the head typeface. The paint's textAlign is left as the
     * caller set it.
     */
    private fun text(
        paint: Paint,
        head: Typeface,
        body: Typeface,
        canvas: Canvas,
        value: String,
        x: Float,
        y: Float,
        size: Float,
        color: Int,
        bold: Boolean = false,
    ) {
        fill(paint, color)
        paint.textSize = size
        paint.typeface = if (bold) head else body
        canvas.drawText(value, x, y, paint)
    }

    /**
     * Scales the font down in proportion so the text fits maxWidth, and never scales it up. For
     * example, at 225 px a text 800 px wide with maxWidth 640 is drawn at 180. coerceAtLeast(1)
     * avoids dividing by zero on an empty string.
     */
    private fun line(
        paint: Paint,
        head: Typeface,
        body: Typeface,
        canvas: Canvas,
        value: String,
        x: Float,
        y: Float,
        maxWidth: Float,
        preferred: Float,
        color: Int,
        bold: Boolean = false,
    ) {
        paint.typeface = if (bold) head else body
        paint.textSize = preferred
        val width = paint.measureText(value).coerceAtLeast(1f)
        text(paint, head, body, canvas, value, x, y, minOf(preferred, preferred * maxWidth / width), color, bold)
    }

    /**
     * Uses its own TextPaint with a navy shadow. It lowers the size by 2 until the layout fits
     * both maxHeight and maxLines. If nothing fits, the size ends at the first value not above 18;
     * for example, starting from 31 it ends at 17. The final layout caps the lines, ellipsizes the
     * end and returns its height.
     */
    private fun fitted(
        canvas: Canvas,
        head: Typeface,
        value: String,
        x: Float,
        y: Float,
        maxWidth: Int,
        preferred: Float,
        maxHeight: Int,
        maxLines: Int,
        color: Int = Color.WHITE,
    ): Int {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = head; this.color = color
            setShadowLayer(4f, 0f, 2f, 0x99071E4C.toInt())
        }
        var size = preferred
        while (size > 18f) {
            paint.textSize = size
            val layout = StaticLayout.Builder.obtain(value, 0, value.length, paint, maxWidth)
                .setIncludePad(false).build()
            if (layout.height <= maxHeight && layout.lineCount <= maxLines) break
            size -= 2f
        }
        paint.textSize = size
        val layout = StaticLayout.Builder.obtain(value, 0, value.length, paint, maxWidth)
            .setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END).setIncludePad(false).build()
        canvas.withTranslation(x, y) { layout.draw(this) }
        return layout.height
    }

    /**
     * points are x,y pairs in order, and the path closes back to the first pair. An even count of
     * at least two is needed.
     */
    private fun polygon(canvas: Canvas, paint: Paint, color: Int, vararg points: Float) {
        fill(paint, color)
        val path = android.graphics.Path()
        path.moveTo(points[0], points[1])
        for (index in 2 until points.size step 2) path.lineTo(points[index], points[index + 1])
        path.close()
        canvas.drawPath(path, paint)
    }

    /**
     * Drawn inside a scale around (cx, cy), so the nominal geometry shrinks about its own center.
     * Kind 0 is a pin, 1 and 2 are a mountain, 3 is a stopwatch, and any other value is a down
     * arrow. color fills the shape and accent draws the inner details.
     */
    private fun icon(
        tint: Int,
        canvas: Canvas,
        paint: Paint,
        accent: Int,
        kind: Int,
        cx: Float,
        cy: Float,
        color: Int,
        scale: Float,
    ) {
        canvas.withScale(scale, scale, cx, cy) {
            fill(paint, color)
            // These stroke settings stay on the shared paint. Later path drawing in create sets
            // them again before use.
            paint.strokeWidth = 5f; paint.strokeCap = Paint.Cap.ROUND; paint.strokeJoin = Paint.Join.ROUND
            when (kind) {
                0 -> {
                    val shape = android.graphics.Path().apply {
                        moveTo(cx, cy + 33f)
                        cubicTo(cx - 9f, cy + 17f, cx - 24f, cy + 1f, cx - 24f, cy - 10f)
                        cubicTo(cx - 24f, cy - 42f, cx + 24f, cy - 42f, cx + 24f, cy - 10f)
                        cubicTo(cx + 24f, cy + 1f, cx + 9f, cy + 17f, cx, cy + 33f)
                        close()
                    }
                    drawPath(shape, paint)
                    fill(paint, accent); drawCircle(cx, cy - 10f, 8f, paint)
                }
                1, 2 -> {
                    polygon(
                        canvas, paint, color,
                        cx - 37f, cy + 25f, cx - 4f, cy - 25f, cx + 8f, cy - 8f,
                        cx + 21f, cy - 32f, cx + 45f, cy + 25f,
                    )
                    polygon(
                        canvas, paint, accent,
                        cx - 4f, cy - 12f, cx - 14f, cy + 5f, cx - 3f, cy, cx + 7f, cy + 8f,
                    )
                    polygon(
                        canvas, paint, accent,
                        cx + 21f, cy - 18f, cx + 13f, cy - 3f, cx + 22f, cy + 2f, cx + 27f, cy - 4f,
                    )
                }
                3 -> {
                    paint.style = Paint.Style.STROKE
                    drawCircle(cx, cy, 25f, paint)
                    drawLine(cx, cy, cx, cy - 15f, paint); drawLine(cx, cy - 26f, cx, cy - 35f, paint)
                    drawLine(cx - 8f, cy - 36f, cx + 8f, cy - 36f, paint)
                }
                else -> {
                    paint.style = Paint.Style.STROKE
                    drawLine(cx, cy - 26f, cx, cy + 25f, paint)
                    drawLine(cx - 18f, cy + 6f, cx, cy + 25f, paint)
                    drawLine(cx + 18f, cy + 6f, cx, cy + 25f, paint)
                }
            }
            // Only the stroke kinds change the style, and it is restored to FILL here.
            paint.style = Paint.Style.FILL
        }
    }

    /**
     * Legend entries sit on a fixed row, a 16 px swatch at y 1737–1753 with its label 24 px to the
     * right, so callers choose only x.
     */
    private fun legend(canvas: Canvas, paint: Paint, head: Typeface, body: Typeface, value: String, x: Float, color: Int) {
        fill(paint, color)
        canvas.drawRoundRect(x, 1737f, x + 16f, 1753f, 3f, 3f, paint)
        text(paint, head, body, canvas, value, x + 24f, 1752f, 18f, Color.WHITE)
    }

    /**
     * Sends the PNG through ACTION_SEND with a content URI from the packageName + ".results"
     * FileProvider authority. The read-grant flag lets the receiving app open it.
     */
    fun open(context: Context, file: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.results", file)
        val intent = Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TEXT, "Cada paso cuenta. Visitanepalmx Training")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Putting the URI in clipData as well makes the read grant apply to it when the intent is
        // passed through the chooser.
        intent.clipData = android.content.ClipData.newUri(
            context.contentResolver, "Resultado de entrenamiento", uri,
        )
        context.startActivity(Intent.createChooser(intent, "Compartir resultado"))
    }
}

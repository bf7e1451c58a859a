/*
 * Renders the network speed screen from the view model's speed-test state, starting a measurement
 * on first show when the stage is still idle and redrawing as the collected state changes. The
 * measured rate drives an animated logarithmic gauge drawn on a Canvas, while stage, location and
 * ping fill the text rows and the start button. Once the stage is DONE, ping and rate go through
 * four pure scoring functions that each return a 0..100 score. The label, colour and star count
 * for a score all use the same bands. The only state kept here is the gauge animation, and every
 * run goes through vm.runSpeedTest().
 */
package tech.melnorel.prime.ui.screens

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Work
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import tech.melnorel.prime.ui.PrimeViewModel
import tech.melnorel.prime.ui.SpeedStage
import tech.melnorel.prime.ui.components.LocalIsTv
import tech.melnorel.prime.ui.components.RowDivider
import tech.melnorel.prime.ui.components.SectionCard
import tech.melnorel.prime.ui.theme.SignalAmber
import tech.melnorel.prime.ui.theme.SignalBlue
import tech.melnorel.prime.ui.theme.SignalMint
import tech.melnorel.prime.ui.theme.SignalRed
import tech.melnorel.prime.util.Formatters

/**
 * "Скорость сети": авто-измерение с круговым спидометр-гейджем и итоговой интерпретацией
 * (для каких нагрузок подходит).
 */
@Composable
fun SpeedTestScreen(vm: PrimeViewModel) {
    // Collection pauses while the lifecycle is below STARTED, so the screen resumes from the
    // latest state value rather than replaying intermediate ones.
    val st by vm.speedTest.collectAsStateWithLifecycle()
    val isTv = LocalIsTv

    // Авто-замер при открытии, если измерение ещё не запускалось.
    LaunchedEffect(Unit) { if (st.stage == SpeedStage.IDLE) vm.runSpeedTest() }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(8.dp))

        // Спидометр: шкала + стрелка + итог в центре.
        SpeedGauge(valueMbps = st.mbps, active = st.running, modifier = Modifier.fillMaxWidth().height(212.dp))

        Spacer(Modifier.height(6.dp))
        // Локация и ping (если уже измерен) под спидометром.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // A blank location hides the text entirely, and a negative pingMs means no ping yet,
            // so the row can be empty, show one part or show both.
            if (st.location.isNotBlank()) Text(st.location, maxLines = 1, style = MaterialTheme.typography.titleSmall)
            if (st.pingMs >= 0) Text("  ·  ${Formatters.ping(st.pingMs)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(4.dp))
        val subtitle = when (st.stage) {
            SpeedStage.IDLE -> "Готово к измерению"
            SpeedStage.PING -> "Измеряем задержку…"
            SpeedStage.DOWNLOAD -> "Измеряем скорость…"
            SpeedStage.DONE -> "Измерение завершено"
            // A failure shows the view model's message when it has one and falls back to the
            // generic text only when that message is blank.
            SpeedStage.FAILED -> st.message.ifBlank { "Не удалось измерить" }
        }
        // The subtitle switches to the error colour only in the FAILED stage, so a completed run
        // and an idle screen look the same here apart from their wording.
        Text(
            subtitle,
            modifier = Modifier.fillMaxWidth(),
            color = if (st.stage == SpeedStage.FAILED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(Modifier.height(18.dp))
        // Кнопка запуска / повтора — обычная кнопка под спидометром.
        Button(
            onClick = { if (!st.running) vm.runSpeedTest() },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = isTv || !st.running,
            shape = RoundedCornerShape(16.dp),
        ) {
            Icon(Icons.Outlined.Speed, contentDescription = null)
            Spacer(Modifier.width(10.dp))
            Text(
                when {
                    st.running -> "Измерение…"
                    st.stage == SpeedStage.DONE -> "Измерить заново"
                    else -> "Начать измерение"
                },
                style = MaterialTheme.typography.titleSmall,
            )
        }

        Spacer(Modifier.height(20.dp))

        // Интерпретация — только после завершения. Иконка, название, шкала (5 ★), цветная метка.
        if (st.stage == SpeedStage.DONE) {
            // The ratings use the final pingMs and mbps from the state, not the animated gauge
            // value, so they appear at once with their end scores.
            RatingsCard(pingMs = st.pingMs, mbps = st.mbps)
        }

        Spacer(Modifier.height(28.dp))
    }
}

/** Доля дуги спидометра [0..1] — логарифмическая шкала до 1000 Мбит/с. */
private fun gaugeFraction(mbps: Float): Float {
    // Negative input is clamped to 0 first, so the log is at least ln(1) = 0. Example: 10 Mbps
    // gives ln(11)/ln(1001) ≈ 2.398/6.909 ≈ 0.347, 100 Mbps gives ≈ 0.668, and anything from 1000
    // up is clamped to 1.
    val v = mbps.coerceAtLeast(0f)
    return (ln(v + 1.0) / ln(1001.0)).toFloat().coerceIn(0f, 1f)
}

/**
 * Zero or negative rates print "-", values from 100 up drop the decimals (e.g. 312.7 → "313") and
 * lower values keep one (e.g. 7.46 → "7.5"). Locale.US keeps the decimal separator a dot whatever
 * the device locale is.
 */
private fun formatMbps(mbps: Double): String = when {
    mbps <= 0 -> "-"
    mbps >= 100 -> String.format(Locale.US, "%.0f", mbps)
    else -> String.format(Locale.US, "%.1f", mbps)
}

/**
 * Круговой спидометр-гейдж: шкала на 240° с тиками,
 * заполняемая градиентной дугой до текущей скорости, со стрелкой и итоговой цифрой в центре.
 */
@Composable
private fun SpeedGauge(valueMbps: Double, active: Boolean, modifier: Modifier = Modifier) {
    // The arc, the needle and the centre number all read this animated value, so a new rate sweeps
    // over 600 ms instead of jumping. Negative rates are clamped to 0 before animating.
    val anim by animateFloatAsState(
        targetValue = valueMbps.toFloat().coerceAtLeast(0f),
        animationSpec = tween(600, easing = LinearOutSlowInEasing),
        label = "gauge",
    )
    val track = MaterialTheme.colorScheme.surfaceContainerHighest
    val tickCol = MaterialTheme.colorScheme.outline
    val needle = MaterialTheme.colorScheme.primary
    val gradA = MaterialTheme.colorScheme.tertiary
    val gradB = MaterialTheme.colorScheme.secondary
    // The centre number uses the secondary colour only while a measurement is running.
    val bigColor = if (active) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onSurface

    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val stroke = 18.dp.toPx()
            val pad = stroke / 2f + 6.dp.toPx()
            // Радиус ограничен и шириной, и высотой; центр дуги чуть ниже середины.
            val rFromWidth = (size.width / 2f) - pad
            // The centre is moved down by a quarter radius, so the height limit must leave room
            // below it. With a 212 dp height, pad = 9 + 6 = 15 dp, which gives 141.3 − 20.1 ≈
            // 121.2 dp. The centre is then at 106 + 30.3 = 136.3 dp, and the arc top at 15.1 dp
            // with its stroke edge about 6 dp from the top.
            val rFromHeight = (size.height * 2f / 3f) - pad * 1.34f
            // The radius is kept at least 1 px, so a collapsed canvas still yields a positive arc
            // size.
            val r = minOf(rFromWidth, rFromHeight).coerceAtLeast(1f)
            val cx = size.width / 2f
            val cy = size.height / 2f + r * 0.25f
            // Compose measures angles clockwise from the positive x axis, so starting at 150° and
            // sweeping 240° runs from lower left over the top to 30° at lower right, leaving the
            // gap at the bottom.
            val start = 150f
            val sweep = 240f

            val arcTopLeft = Offset(cx - r, cy - r)
            val arcSize = Size(r * 2, r * 2)

            // Трек.
            drawArc(track, start, sweep, false, topLeft = arcTopLeft, size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round))

            // Тики на дуге для опорных скоростей.
            val ticks = floatArrayOf(1f, 5f, 10f, 25f, 50f, 100f, 250f, 500f, 1000f)
            for (t in ticks) {
                // Ticks use the same log mapping as the fill, so each mark sits where the needle
                // stops at that rate. 100 Mbps, for example, lands at 150 + 240 × 0.668 ≈ 310°.
                val ang = Math.toRadians((start + sweep * gaugeFraction(t)).toDouble())
                val inner = r - stroke / 2f - 2.dp.toPx()
                // Both tick ends lie inside the track, so each tick runs 7 dp inward from just
                // inside the stroke.
                val outer = inner - 7.dp.toPx()
                drawLine(
                    tickCol,
                    start = Offset(cx + inner * cos(ang).toFloat(), cy + inner * sin(ang).toFloat()),
                    end = Offset(cx + outer * cos(ang).toFloat(), cy + outer * sin(ang).toFloat()),
                    strokeWidth = 2.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }

            // Заполнение (градиент) до текущей скорости.
            val frac = gaugeFraction(anim)
            // The fill arc is drawn only for a positive fraction, so at zero just the grey track
            // is shown.
            if (frac > 0f) {
                // The gradient runs across the arc's bounding square from its lower-left to its
                // upper-right corner, so the colour shifts from gradA towards gradB as the arc
                // rises and turns right.
                drawArc(
                    brush = Brush.linearGradient(
                        listOf(gradA, gradB),
                        start = Offset(cx - r, cy + r),
                        end = Offset(cx + r, cy - r),
                    ),
                    startAngle = start, sweepAngle = sweep * frac, useCenter = false,
                    topLeft = arcTopLeft, size = arcSize,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }

            // Стрелка.
            val ang = Math.toRadians((start + sweep * frac).toDouble())
            // The needle is a 17 dp segment just inside the track, not a line from the centre,
            // which keeps the middle free for the number drawn over the Canvas.
            val nOuter = r - stroke / 2f - 3.dp.toPx()
            val nInner = nOuter - 17.dp.toPx()
            drawLine(
                needle,
                start = Offset(cx + nInner * cos(ang).toFloat(), cy + nInner * sin(ang).toFloat()),
                end = Offset(cx + nOuter * cos(ang).toFloat(), cy + nOuter * sin(ang).toFloat()),
                strokeWidth = 5.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }

        // Итог в центре — сдвинут чуть ниже середины.
        Column(Modifier.offset(y = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The number is formatted from the animated value, so it counts up together with the
            // needle.
            Text(
                formatMbps(anim.toDouble()),
                color = bigColor,
                fontSize = 44.sp,
                fontWeight = FontWeight.Bold,
            )
            Text("Мбит/с", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** Текстовая метка оценки по баллам. */
private fun ratingLabel(score: Int): String = when {
    // The same 85/65/45 bands are used in ratingColor, so a label and its colour always match.
    score >= 85 -> "Отлично"
    score >= 65 -> "Хорошо"
    score >= 45 -> "Средне"
    else -> "Слабо"
}

private fun ratingColor(score: Int): Color = when {
    score >= 85 -> SignalMint
    score >= 65 -> SignalBlue
    score >= 45 -> SignalAmber
    else -> SignalRed
}

/**
 * Ping sets the base tier and bandwidth can only lower it. Example: 30 ms with 0.8 Mbps starts at
 * 88 and is capped to 45 ("Средне"). A negative ping is clamped to 0 and so lands in the top tier.
 */
private fun gamesScore(pingMs: Long, mbps: Double): Int {
    val ping = pingMs.coerceAtLeast(0L)
    var score = when {
        ping <= 20 -> 100
        ping <= 40 -> 88
        ping <= 60 -> 74
        ping <= 90 -> 58
        ping <= 140 -> 42
        else -> 26
    }
    if (mbps < 1.0) score = minOf(score, 45)
    if (mbps < 0.3) score = minOf(score, 25)
    return score
}

/**
 * Streaming depends on bandwidth alone. Example: 20 Mbps meets the 12 threshold but not 25, giving
 * 80 ("Хорошо").
 */
private fun streamingScore(mbps: Double): Int = when {
    mbps >= 50 -> 100
    mbps >= 25 -> 92
    mbps >= 12 -> 80
    mbps >= 6 -> 66
    mbps >= 3 -> 52
    mbps >= 1 -> 34
    else -> 12
}

/**
 * Bandwidth sets the tier, and only a ping above 300 ms caps it at 72. Since pingMs is not clamped
 * here, a negative value never triggers the cap.
 */
private fun musicScore(pingMs: Long, mbps: Double): Int {
    var score = when {
        mbps >= 0.5 -> 100
        mbps >= 0.3 -> 88
        mbps >= 0.15 -> 68
        else -> 40
    }
    if (pingMs > 300) score = minOf(score, 72)
    return score
}

/**
 * Only the top three tiers need ping as well as bandwidth, so branches are tried in order.
 * Example: 20 Mbps at 100 ms fails the 60 and 90 ms limits and gets 72, while any rate from 2 Mbps
 * up with a ping above 130 ms falls through to 56.
 */
private fun workScore(pingMs: Long, mbps: Double): Int {
    val ping = pingMs.coerceAtLeast(0L)
    return when {
        mbps >= 15 && ping <= 60 -> 100
        mbps >= 8 && ping <= 90 -> 86
        mbps >= 4 && ping <= 130 -> 72
        mbps >= 2 -> 56
        mbps >= 0.8 -> 40
        else -> 22
    }
}

/**
 * Builds the four scored rows in a fixed order and puts them into one card.
 */
@Composable
private fun RatingsCard(pingMs: Long, mbps: Double) {
    val items = listOf(
        SpeedRating("Игры", Icons.Outlined.SportsEsports, gamesScore(pingMs, mbps)),
        SpeedRating("Потоковое видео", Icons.Outlined.Movie, streamingScore(mbps)),
        SpeedRating("Музыка", Icons.Outlined.MusicNote, musicScore(pingMs, mbps)),
        SpeedRating("Работа", Icons.Outlined.Work, workScore(pingMs, mbps)),
    )
    SectionCard(title = "Для чего подходит") {
        // Dividers are added only between rows, so the first row has none above it.
        items.forEachIndexed { i, item ->
            if (i > 0) RowDivider()
            RatingRow(item)
        }
    }
}

@Composable
private fun RatingRow(r: SpeedRating) {
    // This single colour tints the icon, the label and all five stars, keeping the row in one
    // signal colour.
    val color = ratingColor(r.score)
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(r.icon, contentDescription = null, Modifier.size(24.dp), tint = color)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(r.title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                Text(ratingLabel(r.score), color = color, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                // Star i is filled when score / 20 is strictly above i, which rounds partial stars
                // up. For example, 72 → 3.6 fills four stars, 40 → 2.0 fills exactly two, 12 → 0.6
                // fills one, and 100 fills all five.
                repeat(5) { i ->
                    val filled = (r.score / 20.0) > i
                    Icon(
                        if (filled) Icons.Filled.Star else Icons.Outlined.Star,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = color,
                    )
                }
            }
        }
    }
}

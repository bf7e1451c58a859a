/*
 * Draws small country-flag badges on a Compose Canvas. FlagBadge sizes a rounded canvas, lets
 * drawFlag paint the flag for the given code, then strokes a faint one-pixel border on top.
 * drawFlag picks a branch by exact code match and builds each flag from shared DrawScope helpers:
 * whole-area fills, rectangles, equal bands, a Nordic cross, stars and crescents. All positions
 * are fractions of the current width and height, so flags scale with the badge. Later draws paint
 * over earlier ones, so the order of calls inside each branch decides what stays visible.
 */
package tech.melnorel.prime.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Simplified vector flag badges keyed by ISO 3166 alpha-2 country code.
 * Unknown or null codes get a neutral globe badge.
 */
@Composable
fun FlagBadge(code: String?, modifier: Modifier = Modifier, size: Dp = 30.dp) {
    // Height is the given size and width is 1.4 times it, so the default 30.dp gives a 42.dp by
    // 30.dp badge with a corner radius of 24% of the height, about 7.2.dp.
    val h = size
    val w = size * 1.4f
    Canvas(
        modifier
            .size(width = w, height = h)
            .clip(RoundedCornerShape(h * 0.24f))
    ) {
        // Inside the Canvas lambda, size is the drawing area in pixels, so every flag is laid out
        // relative to it; the border comes after the flag so it stays on top.
        drawFlag(code)
        // hairline border around the badge
        drawRect(
            color = Color(0x33000000),
            topLeft = Offset.Zero,
            size = this.size,
            style = Stroke(width = 1f),
        )
    }
}

/**
 * Shared colours for flags that reuse plain shades; flags needing specific shades pass their own
 * Color literals instead.
 */
private val White = Color(0xFFFFFFFF)
private val Black = Color(0xFF1A1A1A)
private val Red = Color(0xFFD52B1E)
private val Blue = Color(0xFF0B4EA2)

/**
 * Covers the whole drawing area; branches use it as the background before drawing details over it.
 */
private fun DrawScope.fill(color: Color) = drawRect(color = color, size = size)

/**
 * Shorthand for an axis-aligned filled rectangle whose top-left corner is at (x, y), in pixels.
 */
private fun DrawScope.rect(color: Color, x: Float, y: Float, w: Float, h: Float) =
    drawRect(color = color, topLeft = Offset(x, y), size = Size(w, h))

// Equal stripes across the badge; +0.6f overlap hides seams between neighbouring bands.
private fun DrawScope.bands(colors: List<Color>, horizontal: Boolean) {
    // Each band is the full length divided by the colour count. For three horizontal bands on a 90
    // px tall badge, the bands start at y = 0, 30 and 60 and are each drawn 30.6 px tall. An empty
    // list draws nothing because the loop has no items.
    if (horizontal) {
        val h = size.height / colors.size
        colors.forEachIndexed { i, c -> rect(c, 0f, i * h, size.width, h + 0.6f) }
    } else {
        val w = size.width / colors.size
        colors.forEachIndexed { i, c -> rect(c, i * w, 0f, w + 0.6f, size.height) }
    }
}

/**
 * Two-colour horizontal variant; the three-colour overloads below keep the same top-to-bottom or
 * left-to-right order of their arguments.
 */
private fun DrawScope.hBands(a: Color, b: Color) = bands(listOf(a, b), horizontal = true)

private fun DrawScope.hBands(a: Color, b: Color, c: Color) = bands(listOf(a, b, c), horizontal = true)

private fun DrawScope.vBands(a: Color, b: Color, c: Color) = bands(listOf(a, b, c), horizontal = false)

/**
 * The bar thickness is 22% of the height, and the vertical bar is centred at 36% of the width,
 * toward the hoist. On an 84 by 60 px badge, t = 13.2, so the vertical bar spans x = 23.64 to
 * 36.84.
 */
private fun DrawScope.nordicCross(field: Color, cross: Color) {
    fill(field)
    val t = size.height * 0.22f
    val cx = size.width * 0.36f
    rect(cross, 0f, size.height / 2f - t / 2f, size.width, t)
    rect(cross, cx - t / 2f, 0f, t, size.height)
}

/**
 * Walks 2 × points vertices, alternating the outer and inner radius, turning π / points each time
 * and starting at −π/2, which points straight up because y grows downward. Five points give ten
 * vertices 36° apart.
 */
private fun DrawScope.star(cx: Float, cy: Float, outer: Float, inner: Float, points: Int, color: Color) {
    val path = Path()
    val step = Math.PI / points
    var angle = -Math.PI / 2
    repeat(points * 2) { i ->
        val r = if (i % 2 == 0) outer else inner
        val x = cx + (r * cos(angle)).toFloat()
        val y = cy + (r * sin(angle)).toFloat()
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        angle += step
    }
    path.close()
    drawPath(path, color)
}

/**
 * Draws a full disc, then overdraws a smaller disc shifted right by 0.32 r in the carve colour,
 * leaving a crescent that opens to the right. The carve colour must equal the background beneath
 * for the cut to look empty.
 */
private fun DrawScope.crescent(cx: Float, cy: Float, r: Float, color: Color, carve: Color) {
    drawCircle(color = color, radius = r, center = Offset(cx, cy))
    drawCircle(color = carve, radius = r * 0.82f, center = Offset(cx + r * 0.32f, cy))
}

/**
 * Codes are compared exactly, so any code not listed, including null, reaches the globe branch.
 * Each branch first covers the whole area with a fill, bands or full-width rectangles, then adds
 * details.
 */
private fun DrawScope.drawFlag(code: String?) {
    val w = size.width
    val h = size.height
    when (code) {
        // United Arab Emirates — green/white/black bands with red hoist
        "AE" -> {
            hBands(Color(0xFF00732F), White, Black)
            // Drawn after the bands, so the red bar covers the left quarter of all three.
            rect(Color(0xFFFF0000), 0f, 0f, w * 0.25f, h)
        }
        // Albania — red with black double-headed eagle
        "AL" -> {
            fill(Color(0xFFE41E20))
            val cx = w / 2f
            val cy = h / 2f
            // One closed polygon, symmetric about the vertical centre line, with every vertex
            // given as an offset from the centre.
            val eagle = Path().apply {
                moveTo(cx, cy - h * 0.10f)
                lineTo(cx - w * 0.30f, cy - h * 0.32f)
                lineTo(cx - w * 0.10f, cy + h * 0.06f)
                lineTo(cx - w * 0.20f, cy + h * 0.34f)
                lineTo(cx, cy + h * 0.14f)
                lineTo(cx + w * 0.20f, cy + h * 0.34f)
                lineTo(cx + w * 0.10f, cy + h * 0.06f)
                lineTo(cx + w * 0.30f, cy - h * 0.32f)
                close()
            }
            drawPath(eagle, Color(0xFF232323))
        }
        // Armenia — red/blue/orange
        "AM" -> hBands(Color(0xFFD90012), Color(0xFF0033A0), Color(0xFFF2A800))
        // Austria — red/white/red
        "AT" -> hBands(Color(0xFFED2939), White, Color(0xFFED2939))
        // Belgium — black/yellow/red vertical
        "BE" -> vBands(Black, Color(0xFFFDDA24), Color(0xFFEF3340))
        // Bulgaria — white/green/red
        "BG" -> hBands(White, Color(0xFF00966E), Color(0xFFD62612))
        // Belarus — red/green field with white hoist pattern
        "BY" -> {
            // Red takes the top 66% and green the bottom 34%; the white hoist strip, 13% of the
            // width, is then drawn over both.
            rect(Color(0xFFC8313E), 0f, 0f, w, h * 0.66f)
            rect(Color(0xFF4AA657), 0f, h * 0.66f, w, h * 0.34f)
            rect(White, 0f, 0f, w * 0.13f, h)
            // Diamonds with half-diagonal d (5% of the width) are centred at 6.5% of the width,
            // inside the white strip. They repeat every 16% of the height from 8% while y < h: at
            // 0.08, 0.24 and so on up to 0.88 h, six in all.
            val d = w * 0.05f
            var y = h * 0.08f
            while (y < h) {
                drawPath(
                    Path().apply {
                        val x = w * 0.065f
                        moveTo(x, y - d); lineTo(x + d, y); lineTo(x, y + d); lineTo(x - d, y); close()
                    },
                    Color(0xFFC8313E),
                )
                y += h * 0.16f
            }
        }
        // Switzerland — white cross on red
        "CH" -> {
            fill(Red)
            // Both arms are 20% of the height thick and 62% of the height long, so the cross stays
            // square on the wider badge. The horizontal arm is centred by starting at w/2 − 0.31
            // h.
            val t = h * 0.20f
            rect(White, w / 2f - t / 2f, h * 0.19f, t, h * 0.62f)
            rect(White, w / 2f - h * 0.31f, h / 2f - t / 2f, h * 0.62f, t)
        }
        // China — red with yellow star
        "CN" -> {
            fill(Color(0xFFDE2910))
            // A single five-pointed star near the upper hoist corner, outer radius 16% and inner
            // 6.5% of the height.
            star(w * 0.18f, h * 0.28f, h * 0.16f, h * 0.065f, 5, Color(0xFFFFDE00))
        }
        // Czech Republic — white/red with blue hoist triangle
        "CZ" -> {
            hBands(White, Color(0xFFD7141A))
            // The triangle runs from both left corners to the centre point and is drawn after the
            // bands, so it covers part of both.
            val tri = Path().apply {
                moveTo(0f, 0f)
                lineTo(w * 0.5f, h / 2f)
                lineTo(0f, h)
                close()
            }
            drawPath(tri, Color(0xFF11457E))
        }
        // Germany — black/red/yellow
        "DE" -> hBands(Black, Color(0xFFDD0000), Color(0xFFFFCE00))
        // Denmark — red field white Nordic cross
        "DK" -> nordicCross(Color(0xFFC60C30), White)
        // Estonia — blue/black/white
        "EE" -> hBands(Color(0xFF0072CE), Black, White)
        // Spain — red/yellow/red
        "ES" -> {
            // A 25/50/25 split with the yellow middle twice the height of each red band, unlike
            // the equal split from hBands. Two small nested rectangles near the hoist sit on the
            // yellow.
            rect(Color(0xFFAA151B), 0f, 0f, w, h * 0.25f)
            rect(Color(0xFFF1BF00), 0f, h * 0.25f, w, h * 0.50f)
            rect(Color(0xFFAA151B), 0f, h * 0.75f, w, h * 0.25f)
            rect(Color(0xFFAA151B), w * 0.22f, h * 0.42f, w * 0.12f, h * 0.18f)
            rect(Color(0xFFF1BF00), w * 0.235f, h * 0.45f, w * 0.09f, h * 0.12f)
        }
        // Finland — white field blue Nordic cross
        "FI" -> nordicCross(White, Color(0xFF003580))
        // France — blue/white/red vertical
        "FR" -> vBands(Color(0xFF0055A4), White, Color(0xFFEF4135))
        // United Kingdom — blue field with white and red cross (diagonals omitted)
        "GB" -> {
            // The white cross is 20% of the height thick and the red cross 12%, centred on the
            // same lines. Because red is drawn last, a white edge 4% of the height thick shows on
            // each side.
            fill(Color(0xFF012169))
            val t = h * 0.20f
            rect(White, 0f, h / 2f - t / 2f, w, t)
            rect(White, w / 2f - t / 2f, 0f, t, h)
            val rt = h * 0.12f
            rect(Color(0xFFC8102E), 0f, h / 2f - rt / 2f, w, rt)
            rect(Color(0xFFC8102E), w / 2f - rt / 2f, 0f, rt, h)
        }
        // Georgia — large red cross + 4 small red crosses on white
        "GE" -> {
            fill(White)
            val t = h * 0.18f
            rect(Color(0xFFE8112D), 0f, h / 2f - t / 2f, w, t)   // large cross bar
            rect(Color(0xFFE8112D), w / 2f - t / 2f, 0f, t, h)
            // Each small cross is two rectangles, st thick (5.5% of the height) and 2.8 × st long,
            // centred on the quarter points of the badge.
            val st = h * 0.055f
            listOf(
                Offset(w * 0.25f, h * 0.25f), Offset(w * 0.75f, h * 0.25f),
                Offset(w * 0.25f, h * 0.75f), Offset(w * 0.75f, h * 0.75f),
            ).forEach { c ->
                rect(Color(0xFFE8112D), c.x - st / 2f, c.y - st * 1.4f, st, st * 2.8f)
                rect(Color(0xFFE8112D), c.x - st * 1.4f, c.y - st / 2f, st * 2.8f, st)
            }
        }
        // Greece — 9 stripes, blue canton
        "GR" -> {
            fill(Color(0xFF0D5EAF))
            // Nine equal stripes over the blue fill.
            val stripe = h / 9f
            var i = 1
            // White goes on the odd stripes 1, 3, 5 and 7, and the even stripes show the blue
            // field.
            while (i < 9) {
                rect(White, 0f, i * stripe, w, stripe)
                i += 2
            }
            // The canton covers the top five stripes at 37% of the width. Its horizontal bar is
            // centred at 2.5 stripes, so it fills stripe index 2, and its vertical bar is centred
            // at half the canton width.
            rect(Color(0xFF0D5EAF), 0f, 0f, w * 0.37f, stripe * 5f)
            rect(White, 0f, stripe * 2.5f - stripe / 2f, w * 0.37f, stripe)
            rect(White, w * 0.185f - stripe / 2f, 0f, stripe, stripe * 5f)
        }
        // Hungary — red/white/green
        "HU" -> hBands(Color(0xFFCE2939), White, Color(0xFF477050))
        // Ireland — green/white/orange
        "IE" -> vBands(Color(0xFF169B62), White, Color(0xFFFF883E))
        // Israel — blue bands + six-pointed star
        "IL" -> {
            // The blue stripes span 10–19% and 81–90% of the height.
            fill(White)
            rect(Color(0xFF0038B8), 0f, h * 0.10f, w, h * 0.09f)
            rect(Color(0xFF0038B8), 0f, h * 0.81f, w, h * 0.09f)
            val cx = w / 2f
            val cy = h / 2f
            val r = h * 0.30f
            // Two triangles share circumradius r; 0.87 and 0.5 approximate cos 30° and sin 30°, so
            // every vertex lies on that circle. One points up and one down, and both are stroked
            // as outlines only.
            val up = Path().apply { moveTo(cx, cy - r); lineTo(cx - r * 0.87f, cy + r * 0.5f); lineTo(cx + r * 0.87f, cy + r * 0.5f); close() }
            val down = Path().apply { moveTo(cx, cy + r); lineTo(cx - r * 0.87f, cy - r * 0.5f); lineTo(cx + r * 0.87f, cy - r * 0.5f); close() }
            val stroke = Stroke(width = h * 0.045f)
            drawPath(up, Color(0xFF0038B8), style = stroke)
            drawPath(down, Color(0xFF0038B8), style = stroke)
        }
        // India — saffron/white/green with Ashoka wheel
        "IN" -> {
            // Thirds are drawn directly rather than through hBands, so these bands have no
            // overlap.
            rect(Color(0xFFFF9933), 0f, 0f, w, h / 3f)
            rect(White, 0f, h / 3f, w, h / 3f)
            rect(Color(0xFF138808), 0f, h * 2f / 3f, w, h / 3f)
            val cx = w / 2f
            val cy = h / 2f
            val r = h * 0.16f
            drawCircle(Color(0xFF000080), radius = r, center = Offset(cx, cy), style = Stroke(h * 0.02f))
            // 24 spokes, π/12 (15°) apart, run from the centre to the rim of the stroked wheel.
            repeat(24) { i ->
                val a = i * Math.PI / 12
                drawLine(Color(0xFF000080), Offset(cx, cy), Offset(cx + (r * cos(a)).toFloat(), cy + (r * sin(a)).toFloat()), strokeWidth = h * 0.012f)
            }
        }
        // Iceland — blue field red Nordic cross
        "IS" -> nordicCross(Color(0xFF02529C), Color(0xFFDC1E35))
        // Italy — green/white/red
        "IT" -> vBands(Color(0xFF009246), White, Color(0xFFCE2B37))
        // Japan — white with red disc
        "JP" -> {
            fill(White)
            // The disc radius is 30% of the height, so its diameter is 60%.
            drawCircle(Color(0xFFBC002D), radius = h * 0.30f, center = Offset(w / 2f, h / 2f))
        }
        // Kazakhstan — sky blue with golden sun and star
        "KZ" -> {
            fill(Color(0xFF00AFCA))
            // A sun disc at the centre with a small star above it at 24% of the height.
            drawCircle(Color(0xFFFEC50C), radius = h * 0.16f, center = Offset(w / 2f, h / 2f))
            star(w / 2f, h * 0.24f, h * 0.09f, h * 0.035f, 5, Color(0xFFFEC50C))
        }
        // Lithuania — yellow/green/red
        "LT" -> hBands(Color(0xFFFDB913), Color(0xFF006A44), Color(0xFFC1272D))
        // Moldova — blue/yellow/red with coat of arms
        "MD" -> {
            vBands(Color(0xFF003DA5), Color(0xFFFFD200), Color(0xFFC8102E))
            // The emblem is a shield rectangle 14% of the width by 34% of the height, centred,
            // then outlined with a 1 px stroke and marked by a dot with radius 26% of the shield
            // width.
            val sx = w * 0.5f
            val sw = w * 0.14f
            val sh = h * 0.34f
            rect(Color(0xFFE3C36B), sx - sw / 2f, h / 2f - sh / 2f, sw, sh)
            drawRect(Color(0xFF7A4B12), topLeft = Offset(sx - sw / 2f, h / 2f - sh / 2f), size = Size(sw, sh), style = Stroke(1f))
            drawCircle(Color(0xFF7A4B12), radius = sw * 0.26f, center = Offset(sx, h / 2f))
        }
        // Netherlands — red/white/blue
        "NL" -> hBands(Color(0xFFAE1C28), White, Color(0xFF21468B))
        // Norway — red field blue Nordic cross
        "NO" -> nordicCross(Color(0xFFEF2B2D), Color(0xFF002868))
        // Pakistan — green field, white hoist band, crescent + star
        "PK" -> {
            // The white hoist bar is a quarter of the width. The crescent is carved with the field
            // green, matching the background to its right.
            fill(Color(0xFF01411C))
            rect(White, 0f, 0f, w * 0.25f, h)
            crescent(w * 0.60f, h / 2f, h * 0.24f, White, Color(0xFF01411C))
            star(w * 0.72f, h / 2f, h * 0.10f, h * 0.04f, 5, White)
        }
        // Poland — white/red
        "PL" -> hBands(White, Color(0xFFDC143C))
        // Romania — blue/yellow/red
        "RO" -> vBands(Color(0xFF002B7F), Color(0xFFFCD116), Color(0xFFCE1126))
        // Russia — white/blue/red
        "RU" -> hBands(White, Color(0xFF0039A6), Red)
        // Sweden — blue field yellow Nordic cross
        "SE" -> nordicCross(Color(0xFF006AA7), Color(0xFFFECC00))
        // Turkey — red with white crescent + star
        "TR" -> {
            fill(Color(0xFFE30A17))
            // Carved with the same red as the field so the cut blends into the background.
            crescent(w * 0.42f, h / 2f, h * 0.26f, White, Color(0xFFE30A17))
            star(w * 0.63f, h / 2f, h * 0.11f, h * 0.045f, 5, White)
        }
        // Ukraine — blue/yellow
        "UA" -> hBands(Color(0xFF0057B7), Color(0xFFFFD700))
        // United States — 13 stripes + 20 canton dots (abstracted)
        "US" -> {
            fill(White)
            // The loop paints red on even indices 0 through 12, giving seven red stripes over the
            // white fill and leaving six white ones.
            val stripe = h / 13f
            var i = 0
            while (i < 13) {
                rect(Color(0xFFB22234), 0f, i * stripe, w, stripe)
                i += 2
            }
            // The canton covers the top seven stripes and 42% of the width.
            rect(Color(0xFF3C3B6E), 0f, 0f, w * 0.42f, stripe * 7f)
            val cols = 5
            val rows = 4
            for (r in 0 until rows) for (c in 0 until cols) {
                // Dot centres sit at (c+1)/(cols+1) of the canton width and (r+1)/(rows+1) of its
                // height, giving an evenly spaced 5 by 4 grid with margins. For example, the first
                // column is at 0.42 × 1/6 = 7% of the width.
                val x = w * 0.42f * (c + 1) / (cols + 1)
                val y = stripe * 7f * (r + 1) / (rows + 1)
                drawCircle(White, radius = h * 0.035f, center = Offset(x, y))
            }
        }
        else -> {
            // Unknown code — neutral globe badge
            fill(Color(0xFF2A3036))
            // The globe is a stroked circle with radius 26% of the height, an equator line across
            // it, and a meridian oval half as wide as it is tall.
            val cx = w / 2f
            val cy = h / 2f
            val r = h * 0.26f
            drawCircle(Color(0xFF8A939C), radius = r, center = Offset(cx, cy), style = Stroke(0.045f * h))
            drawLine(Color(0xFF8A939C), Offset(cx - r, cy), Offset(cx + r, cy), strokeWidth = h * 0.035f)
            drawOval(Color(0xFF8A939C), topLeft = Offset(cx - r * 0.5f, cy - r), size = Size(r, r * 2f), style = Stroke(h * 0.035f))
        }
    }
}

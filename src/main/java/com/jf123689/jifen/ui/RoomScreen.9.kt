package com.jf123689.jifen.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min

@Composable
private fun FloatBubble(model: OperatorViewModel, f: ScoreFloat, rect: Rect) {
    val density = LocalDensity.current
    var now by remember { mutableLongStateOf(SystemClock.uptimeMillis()) }
    // Ticks once per frame until the bubble is older than 5 s.
    LaunchedEffect(f.key) {
        while (true) {
            withFrameMillis { }
            now = SystemClock.uptimeMillis()
            if (now - f.born > 5000L) break
        }
    }
    // Placed after the effect, so frame ticking still runs while the anchor is missing.
    val anchor = model.anchors[f.id] ?: return

    val px = density.density
    // Scale is relative to a 375 dp wide rect and capped at 2; 750 px at density 2 gives 1.
    val scale = min(rect.width / px / 375f, 2f)
    val measurer = rememberTextMeasurer()
    var fontSize = 28f * scale
    var layout = measurer.measure(
        f.text,
        TextStyle(fontSize = fontSize.sp, fontWeight = W700),
        softWrap = false,
    )
    // Shrink the text when it would not fit the available width.
    val maxW = rect.width - 8 * px
    // The 1.8 factor matches the clamp width of 2 × 0.9w, so after shrinking, 1.8 × width equals
    // maxW; with width 200 and maxW 300, the font scales by 300/360 ≈ 0.83.
    if (layout.size.width * 1.8f > maxW && layout.size.width > 0) {
        fontSize *= maxW / (layout.size.width * 1.8f)
        layout = measurer.measure(
            f.text,
            TextStyle(fontSize = fontSize.sp, fontWeight = W700),
            softWrap = false,
        )
    }
    val w = layout.size.width.toFloat()
    val h = layout.size.height.toFloat()
    val top = anchor.top - rect.top
    // Draws nothing when the anchor lies wholly above or below the rect.
    if (anchor.bottom - rect.top < 0f || top > rect.height) return

    val pad = 4f * scale * px
    val cx = anchor.center.x - rect.left
    val half = 0.9f * w + pad
    // Keeps the bubble's centre at least half from each side, so it stays inside the rect.
    val x = max(half, min(cx, rect.width - half))
    val y = max(0.4f * h + pad, min(top - scale * 16f * px, rect.height - h * 1.4f - pad))
    val (fade, grow) = floatFrame(now - f.born)
    val color = hex(if (f.up) 0xFF3333L else 0x0000FFL)
    val style = TextStyle(fontSize = fontSize.sp, fontWeight = W700)

    Box(
        Modifier.graphicsLayer {
            translationX = x - w / 2
            translationY = y
            alpha = fade
            scaleX = grow
            scaleY = grow
        }
    ) {
        // The white stroked copy goes first so the coloured fill is drawn over its outline.
        BasicText(
            f.text,
            style = style.copy(
                color = Color.White,
                drawStyle = Stroke(width = pad, join = StrokeJoin.Round),
            ),
            softWrap = false,
        )
        BasicText(
            f.text,
            style = style.copy(color = color),
            softWrap = false,
        )
    }
}

private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

/*
 * Shared Compose building blocks for the ui package: easings, font weights, colors, text, and
 * click and visibility modifiers. Txt builds its TextStyle through textStyle, so both share the
 * same line-height trimming and centering. In shrink mode, each layout result feeds back into a
 * remembered scale, so the text is laid out again until it fits or the scale drops below half.
 * Pressable and noRippleClick both attach clicks without any indication, so any pressed look is
 * left to the caller.
 */
package com.jf123689.jifen.ui

import android.os.Build
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composables read this through LocalViewport.current. When no ancestor provides a value, they get
 * the 375×667 dp default.
 */
val LocalViewport: ProvidableCompositionLocal<Viewport> = compositionLocalOf { Viewport(375.dp, 667.dp) }

/** CSS cubic-bezier 缓动。 */
val EaseCss = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1f)
/**
 * These match CSS ease-in and ease-out, as EaseCss matches CSS ease.
 */
val EaseInCss = CubicBezierEasing(0.42f, 0f, 1f, 1f)
val EaseOutCss = CubicBezierEasing(0f, 0f, 0.58f, 1f)
val SlideEasing = CubicBezierEasing(0.45f, 0f, 0.55f, 1f)
val PanelEasing = CubicBezierEasing(0.22f, 0.61f, 0.36f, 1f)

/**
 * These map the numeric CSS weights 400 to 900 onto Compose's named FontWeight constants.
 */
val W400 = FontWeight.Normal
val W500 = FontWeight.Medium
val W600 = FontWeight.SemiBold
val W700 = FontWeight.Bold
val W800 = FontWeight.ExtraBold
val W900 = FontWeight.Black

/**
 * OR-ing in 0xFF000000 forces full alpha, so callers pass plain RGB. For example, hex(0x1A2B3C)
 * becomes the opaque ARGB value 0xFF1A2B3C.
 */
fun hex(v: Long) = Color(0xFF000000 or v)

/**
 * 文本组件。样式由 textStyle 计算，行距裁切用 LineHeightStyle.Trim.None、居中对齐；
 * maxLines 为 1 时不换行，ellipsis 决定溢出时用省略号还是直接裁掉。
 * shrink 为真时一行放不下就逐步缩小字号（每次 10%，最小到一半左右）。
 */
@Composable
fun Txt(
    text: String, size: TextUnit, color: Color,
    modifier: Modifier = Modifier, weight: FontWeight = W400,
    lineHeight: TextUnit = TextUnit.Unspecified, align: TextAlign = TextAlign.Unspecified,
    maxLines: Int = Int.MAX_VALUE, ellipsis: Boolean = false,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    decoration: TextDecoration? = null,
    softWrap: Boolean = maxLines != 1,
    shrink: Boolean = false,
) {
    // Font scale for shrink; it restarts at 1 when the text or size changes.
    var scale by remember(text, size) { mutableFloatStateOf(1f) }
    // Each overflowing layout multiplies scale by 0.9, which recomposes with a smaller size. The
    // scale goes 1, 0.9, 0.81 and so on down to 0.531, then one more step to 0.478, after which
    // the 0.5 check stops it.
    val style = textStyle(if (shrink) size * scale else size, color, weight, lineHeight, align, letterSpacing, decoration)
    BasicText(
        text = text,
        modifier = modifier,
        style = style,
        maxLines = maxLines,
        overflow = if (ellipsis) TextOverflow.Ellipsis else TextOverflow.Clip,
        softWrap = softWrap,
        onTextLayout = { if (shrink && it.hasVisualOverflow && scale > 0.5f) scale *= 0.9f },
    )
}

/**
 * Txt 的样式，Txt 自己就是用这个算的。
 */
fun textStyle(
    size: TextUnit, color: Color,
    weight: FontWeight = W400,
    lineHeight: TextUnit = TextUnit.Unspecified, align: TextAlign = TextAlign.Unspecified,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    decoration: TextDecoration? = null,
): TextStyle =
    TextStyle(
        color = color, fontSize = size, fontWeight = weight,
        lineHeight = lineHeight, textAlign = align, letterSpacing = letterSpacing,
        textDecoration = decoration,
        lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None),
    )

/** 无动画按压容器：按下的透明度由调用方画，抬手不回弹 */
@Composable
fun Pressable(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable (pressed: Boolean) -> Unit,
) {
    // 不带 indication，按下状态直接交给 content（仅在 enabled 时为 true）。
    val inter = remember { MutableInteractionSource() }
    // This state changes on press and release, so content recomposes with the new pressed value.
    val pressed by inter.collectIsPressedAsState()
    // clickable is appended after the caller's modifier, so the click area covers whatever size
    // that modifier gives.
    Box(
        modifier.clickable(interactionSource = inter, indication = null, enabled = enabled, onClick = onClick),
    ) { content(pressed && enabled) }
}

/** 无涟漪点击 */
fun Modifier.noRippleClick(onClick: () -> Unit) = this.clickable(
    interactionSource = MutableInteractionSource(), indication = null, onClick = onClick,
)

/**
 * hidden 时遮住内容。
 * Android 12+ 用 RenderEffect 模糊，12 以下不画内容，只画一层半透明圆角遮罩。
 */
fun Modifier.abBlur(hidden: Boolean): Modifier {
    if (!hidden) return this
    // Blur through the blur modifier only takes effect from API 31, so older versions need the
    // fallback branch.
    return if (Build.VERSION.SDK_INT >= 31) {
        blur(8.dp, BlurredEdgeTreatment.Unbounded)
    } else {
        // drawContent is never called here, so the real content is hidden. Only the rounded
        // overlay is drawn; for example, a 48 px tall element gets 16 px corner radii.
        drawWithContent {
            // 半透明遮罩，圆角取高度的 1/3
            drawRoundRect(Color(0x55A39A92), cornerRadius = CornerRadius(size.height / 3f, size.height / 3f))
        }
    }
}

/**
 * Both Int and Float values convert directly to sp with no extra scaling.
 */
val Int.tsp: TextUnit get() = this.sp
val Float.tsp: TextUnit get() = this.sp

// 直接 .bg(color)
fun Modifier.bg(c: Color) = this.background(c)

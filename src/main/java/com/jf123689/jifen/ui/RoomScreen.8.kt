package com.jf123689.jifen.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.toSize

@Composable
private fun FloatLayer(model: OperatorViewModel) {
    var layerRect by remember { mutableStateOf(Rect.Zero) }
    Box(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { c ->
                layerRect = Rect(c.positionInRoot(), c.size.toSize())
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // 等浮层自身的像素宽度算出来后再放烟花（避免首帧为 0）。
        if (layerRect.width > 0f) {
            for (sf in model.floats) {
                // Keying by sf.key keeps each bubble's state with its own entry as floats change.
                key(sf.key) { FloatBubble(model, sf, layerRect) }
            }
        }
    }
}

/**
 * 浮动动画帧：[t] 为自出生起毫秒数，返回 (alpha, scale)。
 * 0-80 不可见、缩放 50%；80-180 淡入并放大（easeCss）；180-4180 放大到 180%（250ms easeOut）后保持；
 * 4180-4480 回到 100%（250ms easeIn）；之后 500ms 淡出并缩小到 0。
 */
private fun floatFrame(t: Long): Pair<Float, Float> {
    // 80-180 段结束时的缩放值，作为放大段的起点
    val startScale = easeCss.transform(1f / 3f) * 0.5f + 0.5f
    return when {
        t < 80L -> 0f to 0.5f
        t < 180L -> {
            // Dividing by 300 over a 100ms segment means progress only reaches 1/3 at t=180;
            // startScale uses that same 1/3, so scale stays continuous.
            val eased = easeCss.transform((t - 80) / 300f)
            eased to eased * 0.5f + 0.5f
        }
        // Progress is clamped at 1, so from t=430 the scale holds at 1.8 until 4180.
        t < 4180L -> 1f to lerp(startScale, 1.8f, easeOutCss.transform(((t - 180) / 250f).coerceAtMost(1f)))
        t < 4480L -> 1f to lerp(1.8f, 1.0f, easeInCss.transform(((t - 4180) / 250f).coerceAtMost(1f)))
        // 淡出并缩小
        else -> {
            // From t=4980 on, alpha and scale both stay at 0.
            val progress = ((t - 4480) / 500f).coerceAtMost(1f)
            (1f - easeCss.transform(progress)) to (1f - easeInCss.transform(progress))
        }
    }
}

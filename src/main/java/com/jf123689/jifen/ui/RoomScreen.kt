package com.jf123689.jifen.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Pressable header chip with optional leading content; the background darkens while pressed.
@Composable
private fun HeadAction(text: String, narrow: Boolean, danger: Boolean = false, onClick: () -> Unit, leading: (@Composable () -> Unit)? = null) {
    // One shape instance feeds both background and border, so the fill and outline corners always
    // line up.
    val shape = RoundedCornerShape(8.dp)
    // In narrow mode every dimension shrinks slightly: height 40 vs 42, minimum width 42 vs 46,
    // padding 9 vs 11, text 14 vs 15.
    Pressable(onClick = onClick) { pressed ->
        Row(
            modifier = Modifier
                .height(if (narrow) 40.dp else 42.dp)
                .widthIn(min = if (narrow) 42.dp else 46.dp)
                .background(if (pressed) hex(0xF0EBE5) else Color.White, shape)
                .border(1.dp, hex(0xDDD4CA), shape)
                .padding(horizontal = if (narrow) 9.dp else 11.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) { leading?.invoke(); Txt(text, if (narrow) 14.sp else 15.sp, if (danger) hex(0xA44D45) else hex(0x5F5148), weight = w700, maxLines = 1) }
    }
}

// Small checkbox-style indicator; draws a white check mark when checked.
@Composable
private fun VoiceBox(checked: Boolean) {
    // The 18.dp size matches the check mark's 18-unit grid, so one grid unit equals one dp. For
    // example, at density 2 the scale s is 2 px and the stroke is 4 px wide. When checked, the
    // fill and border share the same green, so the box reads as solid.
    Box(Modifier.size(18.dp).background(if (checked) hex(0x39AD61) else Color.White, RoundedCornerShape(4.dp)).border(1.5.dp, if (checked) hex(0x39AD61) else hex(0xAAA199), RoundedCornerShape(4.dp)), contentAlignment = Alignment.TopStart) {
        // Check mark path laid out on an 18-unit grid scaled to the canvas width
        if (checked) Canvas(Modifier.fillMaxSize()) { val s=size.width/18f; val p=Path().apply{ moveTo(4.6f*s,9.2f*s); lineTo(7.8f*s,12.2f*s); lineTo(13.2f*s,5.6f*s)}; drawPath(p, Color.White, style = Stroke(2f*s, cap = StrokeCap.Square, join = StrokeJoin.Miter)) }
    }
}

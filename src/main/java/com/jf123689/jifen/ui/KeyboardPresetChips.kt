/*
 * Shows the view model's keypad preset values as a row of tappable chips inside a FlowRow. Each
 * preset is formatted with fmt for its label, and tapping a chip passes that value to
 * model.kbdChip. One compact flag applies to every chip and shrinks height, minimum width, padding
 * and font together.
 */
package com.jf123689.jifen.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jf123689.jifen.data.fmt

/** 键盘预设值的一排芯片（FlowRow 内容） */
internal class KeyboardPresetChips(
    private val model: OperatorViewModel,
    private val compact: Boolean,
) {
    @Composable
    fun FlowRowScope.Content() {
        // The click lambda is remembered per model and preset, so recomposition reuses the same
        // instance for each chip.
        model.kbdPresets.forEach { p ->
            KbdChip(fmt(p), compact, remember(model, p) { { model.kbdChip(p) } })
        }
    }
}

/** One keypad preset chip; compact makes it lower and narrower with a smaller label. */
@Composable
internal fun KbdChip(text: String, compact: Boolean, onClick: () -> Unit) {
    // Pressable supplies the pressed flag, which only changes the chip's background while it is
    // held down.
    Pressable(onClick) { pressed ->
        Box(
            Modifier.height(if (compact) 36.dp else 42.dp).widthIn(min = if (compact) 52.dp else 60.dp)
                .background(if (pressed) hex(0xF2F2F2) else Color.White, RoundedCornerShape(10.dp))
                .border(1.dp, hex(0xDDDDDD), RoundedCornerShape(10.dp))
                .padding(horizontal = if (compact) 10.dp else 12.dp),
            contentAlignment = Alignment.Center,
        ) { Txt(text, if (compact) 15.sp else 17.sp, hex(0x444444), weight = W600, maxLines = 1) }
    }
}

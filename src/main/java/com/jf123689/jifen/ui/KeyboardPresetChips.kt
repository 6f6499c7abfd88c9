package com.jf123689.jifen.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jf123689.jifen.data.fmt

/** 键盘预设值的一排芯片（FlowRow 内容） */
internal class KeyboardPresetChips(
    private val model: OperatorViewModel,
    private val compact: Boolean,
) {
    @Composable
    fun FlowRowScope.Content() {
        model.kbdPresets.forEach { p ->
            val dp = p.toDouble()
            // Remembered per model and value, so each chip keeps the same click lambda across
            // recompositions.
            KbdChip(fmt(dp), compact, remember(model, dp) { { model.kbdChip(dp) } })
        }
    }
}

/*
 * Lays out two children, info first and stats second, side by side when width allows, otherwise
 * stacked with a 10dp gap.
 */
package com.jf123689.jifen.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.max

// 有效宽度才是选模式的依据：装得下就横排，否则上下堆叠。
internal object RoomHeaderMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, c: Constraints): MeasureResult {
        val maxW = c.maxWidth
        val gap = 10.dp.roundToPx()
        // Stats is measured first at its natural width, capped at maxW, because its width decides
        // which mode is used.
        val statsWrap = measurables[1].measure(Constraints(maxWidth = maxW))
        // 横排条件：中间卡至少能保住 120dp
        if (statsWrap.width + gap + 120.dp.roundToPx() <= maxW) {
            // At density 1, with maxW 400 and stats 150, info gets exactly 400-150-10=240, and
            // both children are centred vertically in the taller height.
            val infoW = maxW - statsWrap.width - gap
            val info = measurables[0].measure(Constraints(minWidth = infoW, maxWidth = infoW))
            val h = max(info.height, statsWrap.height)
            return layout(maxW, h) {
                info.place(0, (h - info.height) / 2)
                statsWrap.place(maxW - statsWrap.width, (h - statsWrap.height) / 2)
            }
        }
        // In stacked mode info spans the full width and stats sits below it, left-aligned.
        val info = measurables[0].measure(Constraints(minWidth = maxW, maxWidth = maxW))
        return layout(maxW, info.height + gap + statsWrap.height) {
            info.place(0, 0)
            statsWrap.place(0, info.height + gap)
        }
    }
}

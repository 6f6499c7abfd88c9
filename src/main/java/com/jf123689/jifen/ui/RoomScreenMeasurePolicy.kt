/*
 * Measures the first child at its own natural height, then gives the second child a fixed height
 * of the rest of availPx, never below minRec.
 */
package com.jf123689.jifen.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.math.max

// 强制布局：战绩区填满「可用高度 − 主卡片区自然高度」，且不小于 minRec。
internal class RoomScreenMeasurePolicy(
    private val minRec: Int,
    private val availPx: Int,
) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, c: Constraints): MeasureResult {
        val w = c.maxWidth
        val natural = measurables[0].measure(Constraints(maxWidth = w))
        // With availPx 1000, natural 700 gives 300; natural 950 gives 50, which is raised to
        // minRec if minRec is larger, so the total can exceed availPx.
        val recH = max(minRec, availPx - natural.height)
        val records = measurables[1].measure(Constraints.fixed(w, recH))
        return layout(w, natural.height + recH) {
            natural.place(0, 0)
            records.place(0, natural.height)
        }
    }
}

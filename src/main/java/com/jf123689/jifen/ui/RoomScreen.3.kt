package com.jf123689.jifen.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import kotlin.math.roundToInt

/**
 * Hand-placed cross grid:    col0   col1   col2
 *   row0                          TOP
 *   row1                    LEFT  BOARD  RIGHT
 *   row2                        other slots
 */
@Composable
private fun CrossGrid(model: OperatorViewModel, view: RoomView, media: Media) {
    val narrow = media.narrow
    val leftWidth  = if (narrow) 92.dp else clampDp(92.dp, media.vw * 0.29f, 128.dp)
    val cardMinDp  = if (narrow) 86.dp else 96.dp
    val vGap       = if (narrow) 6.dp else 8.dp
    val sideMaxW   = (media.vw * 0.42f).coerceAtMost(154.dp)

    val layout = remember(vGap, leftWidth, cardMinDp, sideMaxW) {
        MeasurePolicy { measurables, constraints ->
            val totalW = constraints.maxWidth
            val totalH = constraints.maxHeight

            val gapPx  = vGap.roundToPx()
            val midPx  = leftWidth.roundToPx()
            val minPx  = cardMinDp.roundToPx()

            // Each side column gets half of what remains after the middle column and two gaps, but
            // never less than the card minimum. For example, 360px total, 92px middle and 8px gaps
            // give (360 − 92 − 16) / 2 = 126px.
            val sideColW = ((totalW - midPx - 2 * gapPx) / 2).coerceAtLeast(minPx)
            val colX = intArrayOf(0, sideColW + gapPx, sideColW + gapPx + midPx + gapPx)

            val sideMaxPx = sideMaxW.roundToPx()
            val clampedSideW = sideColW.coerceAtMost(154.dp.roundToPx()).coerceAtLeast(100.dp.roundToPx())

            // 1. Measure natural sizes.
            val natural = measurables.map { m ->
                val id = m.layoutId as String
                val p = when (id) {
                    "left", "right" -> m.measure(Constraints.fixedWidth(clampedSideW))
                    "board"         -> m.measure(Constraints())
                    else            -> m.measure(Constraints.fixedWidth(sideMaxPx))
                }
                id to p
            }
            val natH = IntArray(3)
            for ((id, p) in natural) {
                val r = rowOf(id); natH[r] = maxOf(natH[r], p.height)
            }

            // 2. Share the height left after the two gaps among the rows by weight.
            //    A row whose share is below its natural height keeps its natural height,
            //    and the rest is shared again among the remaining rows.
            val weights = floatArrayOf(1f, 0.88f, 1f)
            val avail = (totalH - 2 * gapPx).coerceAtLeast(0)
            val fixed = BooleanArray(3)
            var unit = 0f
            // Rows only become fixed and never unfixed, so the loop ends after at most four
            // passes. For example, with 600px available and natural heights 100/300/100, the first
            // unit is 600 / 2.88 ≈ 208. Row 1 gets 0.88 × 208 ≈ 183, below 300, so it is fixed.
            // Sharing the remaining 300 over weight 2 gives rows 0 and 2 150px each.
            do {
                val fixedSum = (0..2).filter { fixed[it] }.sumOf { natH[it] }
                val weightSum = (0..2).filter { !fixed[it] }.sumOf { weights[it].toDouble() }.toFloat()
                unit = 0f
                // If every row is fixed, unit stays 0 and all rows use their natural heights.
                if (weightSum > 0f) unit = (avail - fixedSum).coerceAtLeast(0) / weightSum
                var changed = false
                for (r in 0 until 3) {
                    if (!fixed[r] && weights[r] * unit < natH[r]) {
                        fixed[r] = true
                        changed = true
                    }
                }
            } while (changed)
            val rowH = IntArray(3)
            for (r in 0 until 3) {
                rowH[r] = if (fixed[r]) natH[r] else (weights[r] * unit).roundToInt()
            }
            val rowY = intArrayOf(
                0,
                rowH[0] + gapPx,
                rowH[0] + gapPx + rowH[1] + gapPx,
            )

            // 3. Place each child, vertically centered in its row; the right card is
            //    aligned to the right edge of its column, middle cards are centered.
            val outW = totalW
            // When natural heights exceed the available height, the layout grows past totalH
            // rather than squeezing rows.
            val outH = maxOf(totalH, rowY[2] + rowH[2])
            layout(outW, outH) {
                for ((id, p) in natural) {
                    val r = rowOf(id)
                    val cell = rowH[r]
                    // Row height is never below any child's natural height, so this offset is
                    // never negative.
                    val y = rowY[r] + (cell - p.height) / 2
                    val x = when (id) {
                        "left"  -> colX[0]
                        "right" -> colX[2] + sideColW - p.width
                        "board" -> colX[1] + (midPx - p.width) / 2
                        else    -> colX[1] + (midPx - p.width) / 2
                    }
                    p.place(x, y)
                }
            }
        }
    }

    Layout(
        content = {
            for (card in view.cards) {
                // Keying by card id keeps each card's state when cards are reordered.
                key(card.id) {
                    PlayerCard(model, card, media, Modifier.layoutId(card.slot ?: "top"))
                }
            }
            Box(Modifier.layoutId("board")) { BoardCore(model, view.boardOn, media) }
        },
        modifier = Modifier.fillMaxSize(),
        measurePolicy = layout,
    )
}

/**
 * Any unrecognised slot falls into the bottom row.
 */
private fun rowOf(id: String): Int = when (id) {
    "top"    -> 0
    "left",
    "board",
    "right"  -> 1
    else     -> 2
}

/** Records the element's rect in root coordinates under the given anchor key. */
@Composable
private fun Modifier.anchor(model: OperatorViewModel, slot: String): Modifier {
    // Drop the rect when the slot changes or leaves composition, so no stale anchor remains.
    DisposableEffect(slot) { onDispose { model.anchors.remove(slot) } }
    return this.onGloballyPositioned { c ->
        val rect = Rect(c.positionInRoot(), c.size.toSize())
        // Skip the write when the rect is unchanged, so each layout pass does not reassign an
        // equal value.
        if (model.anchors[slot] != rect) model.anchors[slot] = rect
    }
}

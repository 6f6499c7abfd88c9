/*
 * Builds the Compose room screen for an operator. It has a header with the room name, meta text
 * and action chips, and a scrollable body that holds a players section and a list of score
 * records. The players section is either a hand-placed cross grid or wrapping cards around a
 * central board dial. Overlays for floating score bubbles, a connection message, an award tip and
 * dialogs sit on top. Every composable reads its state from OperatorViewModel and writes layout
 * rects back into it (playersRect, selfCardRect, anchors), which the overlays then use to position
 * themselves. Score changes play as per-frame slides timed by SystemClock uptime.
 */
package com.jf123689.jifen.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.zIndex
import com.jf123689.jifen.data.fmt
import com.jf123689.jifen.data.jsStr
import com.jf123689.jifen.data.num
import com.jf123689.jifen.data.v
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONObject

// Pressable header chip with optional leading content; the background darkens while pressed.
@Composable
private fun HeadAction(text: String, narrow: Boolean, danger: Boolean = false, onClick: () -> Unit, leading: (@Composable () -> Unit)? = null) {
    // Pressable hands the pressed flag to the content lambda, so only the background colour reacts
    // to a press; height, width range and border stay the same.
    val shape = RoundedCornerShape(8.dp)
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
        ) { leading?.invoke(); Txt(text, if (narrow) 14.sp else 15.sp, if (danger) hex(0xA44D45) else hex(0x5F5148), weight = W700, maxLines = 1) }
    }
}

// Small checkbox-style indicator; draws a white check mark when checked.
@Composable
private fun VoiceBox(checked: Boolean) {
    // Fill and border switch to the same green when checked, so a checked box reads as a solid
    // square with only the white check mark drawn inside.
    Box(Modifier.size(18.dp).background(if (checked) hex(0x39AD61) else Color.White, RoundedCornerShape(4.dp)).border(1.5.dp, if (checked) hex(0x39AD61) else hex(0xAAA199), RoundedCornerShape(4.dp)), contentAlignment = Alignment.TopStart) {
        // Check mark path laid out on an 18-unit grid scaled to the canvas width
        if (checked) Canvas(Modifier.fillMaxSize()) { val s=size.width/18f; val p=Path().apply{ moveTo(4.6f*s,9.2f*s); lineTo(7.8f*s,12.2f*s); lineTo(13.2f*s,5.6f*s)}; drawPath(p, Color.White, style = Stroke(2f*s, cap = StrokeCap.Square, join = StrokeJoin.Miter)) }
    }
}

/**
 * Upper part of the room body: the players area, in cross or flow form, then an optional wrapping
 * row of stats. sectionHeight comes from RoomScreen. It is an exact height for the cross grid and
 * only a floor for the flow layout.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FixedSection(model: OperatorViewModel, view: RoomView, media: Media, sectionHeight: Dp) {
    // Side padding shrinks from 12dp to 8dp on narrow screens; top and bottom padding do not
    // depend on it.
    val unit = if (media.narrow) 8.dp else 12.dp
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = unit, top = 12.dp, end = unit, bottom = 6.dp),
    ) {
        // Reports the players area bounds (in root coordinates) to the view model
        val playersArea = Modifier
            .fillMaxWidth()
            .padding(bottom = if (model.hasSelfTip) 52.dp else 0.dp)
            .onGloballyPositioned { coords ->
                model.playersRect = Rect(coords.positionInRoot(), coords.size.toSize())
            }
        // Both branches reuse playersArea, so the players rect is reported in either layout. The padding
        // comes before onGloballyPositioned, so the reported rect leaves out the 52dp kept for the
        // self tip. The cross layout gets an exact height; the other only a minimum, so it can
        // grow.
        if (view.cross) Box(playersArea.height(sectionHeight), contentAlignment = Alignment.TopStart) { CrossGrid(model, view, media) }
        else Column(playersArea.heightIn(min = sectionHeight), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // Cards wrap onto new lines and each line is centered, with 12dp between cards and
            // between lines.
            FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // key(c.id) ties each card's remembered state, such as a running score slide, to
                // the player rather than to its position in the list. Each card's width comes from
                // its content, with widthIn setting a 100 to 154dp range.
                for (c in view.cards) key(c.id) { PlayerCard(model, c, media, Modifier.width(IntrinsicSize.Max).widthIn(100.dp, 154.dp)) }
            }
            Spacer(Modifier.height(14.dp))
            // The board dial sits below the other players' cards and is pressable only when
            // boardOn is true.
            BoardCore(model, view.boardOn, media)
            // The own card, when present, comes last, below the board, with a 12dp gap above it.
            view.selfCard?.let { c -> Spacer(Modifier.height(12.dp)); PlayerCard(model, c, media, Modifier.width(IntrinsicSize.Max).widthIn(100.dp, 154.dp)) }
        }
        // With no stats the row is left out entirely, so no 7dp top padding is added.
        if (view.stats.isNotEmpty()) {
            FlowRow(Modifier.fillMaxWidth().padding(top = 7.dp), horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                for (s in view.stats) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Txt(s.label+" ", 15.sp, if (s.isOut) hex(0xB43D35) else hex(0x8A7D73), weight = W700)
                        // Only the value is blurred while abHidden is set; the label stays
                        // readable.
                        Txt(s.value, 15.sp, if (s.isOut) hex(0xB43D35) else hex(0x6F5040), weight = W900, modifier = Modifier.abBlur(model.abHidden))
                    }
                }
            }
        }
    }
}

/**
 * Hand-placed cross grid:    col0   col1   col2
 *   row0                          TOP
 *   row1                    LEFT  BOARD  RIGHT
 *   row2                        other slots
 */
@Composable
private fun CrossGrid(model: OperatorViewModel, view: RoomView, media: Media) {
    // Layout constants for the cross grid. Example at vw = 400dp, not narrow: leftWidth = 400 ×
    // 0.29 = 116dp, which is inside 92..128; sideMaxW = 400 × 0.42 = 168dp, capped to 154dp.
    val narrow = media.narrow
    // Despite its name, leftWidth sets the middle column's width (midPx below), not the left
    // column's.
    val leftWidth  = if (narrow) 92.dp else clampDp(92.dp, media.vw * 0.29f, 128.dp)
    val cardMinDp  = if (narrow) 86.dp else 96.dp
    val vGap       = if (narrow) 6.dp else 8.dp
    val sideMaxW   = (media.vw * 0.42f).coerceAtMost(154.dp)

    // The policy is rebuilt only when one of these four dp values changes, so recompositions with
    // the same media reuse it.
    val layout = remember(vGap, leftWidth, cardMinDp, sideMaxW) {
        MeasurePolicy { measurables, constraints ->
            val totalW = constraints.maxWidth
            val totalH = constraints.maxHeight

            val gapPx  = vGap.roundToPx()
            val midPx  = leftWidth.roundToPx()
            val minPx  = cardMinDp.roundToPx()

            // Each side column takes half the width left after the middle column and two gaps,
            // with cardMinDp as its floor. Example at density 3: totalW 1080, midPx 348, gapPx 24
            // gives (1080 − 348 − 48) / 2 = 342, which is above minPx 288.
            val sideColW = ((totalW - midPx - 2 * gapPx) / 2).coerceAtLeast(minPx)
            // colX holds the left x of columns 0, 1 and 2. With the numbers above these are 0, 366
            // and 738.
            val colX = intArrayOf(0, sideColW + gapPx, sideColW + gapPx + midPx + gapPx)

            val sideMaxPx = sideMaxW.roundToPx()
            // The left and right cards are measured at the side-column width held to 100..154dp.
            // For example, 342px at density 3 is 114dp and stays 342px.
            val clampedSideW = sideColW.coerceAtMost(154.dp.roundToPx()).coerceAtLeast(100.dp.roundToPx())

            // 1. Measure natural sizes.
            val natural = measurables.map { m ->
                val id = m.layoutId as String
                // Left and right get a fixed width, the board measures at its own size, and top or
                // any other slot gets the fixed sideMaxW width.
                val p = when (id) {
                    "left", "right" -> m.measure(Constraints.fixedWidth(clampedSideW))
                    "board"         -> m.measure(Constraints())
                    else            -> m.measure(Constraints.fixedWidth(sideMaxPx))
                }
                id to p
            }
            // natH[r] is the tallest natural height among the children in row r.
            val natH = IntArray(3)
            for ((id, p) in natural) {
                val r = rowOf(id); natH[r] = maxOf(natH[r], p.height)
            }

            // 2. Share the height left after the two gaps among the rows by weight.
            //    A row whose share is below its natural height keeps its natural height,
            //    and the rest is shared again among the remaining rows.
            val weights = floatArrayOf(1f, 0.88f, 1f)
            // avail is the height for the three rows once the two vertical gaps are taken out; it
            // never goes below zero.
            val avail = (totalH - 2 * gapPx).coerceAtLeast(0)
            val fixed = BooleanArray(3)
            var unit = 0f
            // Example: avail 900, natH [200, 300, 150], weights 1, 0.88, 1. The first pass gives
            // unit 900 / 2.88 = 312.5; row 1 would get 275 < 300, so it is fixed. The second pass
            // gives unit (900 − 300) / 2 = 300, which is enough for rows 0 and 2, so rowH is [300,
            // 300, 300]. Each extra pass fixes at least one row, so the loop runs at most four
            // times.
            do {
                val fixedSum = (0..2).filter { fixed[it] }.sumOf { natH[it] }
                val weightSum = (0..2).filter { !fixed[it] }.sumOf { weights[it].toDouble() }.toFloat()
                unit = 0f
                // When all rows are fixed, weightSum is 0 and unit stays 0; rows then use only
                // their natural heights.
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
                // An unfixed row satisfies weight × unit ≥ natH, so after rounding it is never
                // shorter than its tallest child.
                rowH[r] = if (fixed[r]) natH[r] else (weights[r] * unit).roundToInt()
            }
            // rowY is the top of each row: the heights of the rows above plus one gap per row
            // above.
            val rowY = intArrayOf(
                0,
                rowH[0] + gapPx,
                rowH[0] + gapPx + rowH[1] + gapPx,
            )

            // 3. Place each child, vertically centered in its row; the right card is
            //    aligned to the right edge of its column, middle cards are centered.
            // When natural heights exceed the available height, the layout grows past totalH
            // rather than squeezing rows.
            val outH = maxOf(totalH, rowY[2] + rowH[2])
            layout(totalW, outH) {
                for ((id, p) in natural) {
                    val r = rowOf(id)
                    val cell = rowH[r]
                    // The offset is centered in the row and is never negative, because each row is
                    // at least as tall as its tallest child.
                    val y = rowY[r] + (cell - p.height) / 2
                    // Middle children are centered on midPx. A child measured at sideMaxPx and
                    // wider than midPx gets a negative offset and spreads evenly past both sides
                    // of the middle column.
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

    // A card without a slot is placed as "top". The board is wrapped in its own Box so it has a
    // layoutId of its own.
    Layout(
        content = {
            for (card in view.cards) {
                // key(card.id) keeps each card's composition tied to the player when the cards
                // list changes order.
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
 * Maps a layout id to its grid row. Any id other than top, left, board or right lands in row 2;
 * several such children share the same centered spot there.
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
    // Keyed on slot, the effect removes the rect when the element leaves composition or changes
    // slot, so FloatBubble finds no anchor for it afterwards.
    DisposableEffect(slot) { onDispose { model.anchors.remove(slot) } }
    return this.onGloballyPositioned { c ->
        val rect = Rect(c.positionInRoot(), c.size.toSize())
        // Writing only on change avoids storing an identical rect on every positioning pass.
        if (model.anchors[slot] != rect) model.anchors[slot] = rect
    }
}

/**
 * One player's card: a coloured header with the name, which also serves as the float anchor, above
 * a white body showing the score. The own card is marked by an orange gradient header and a
 * thicker orange border instead of a shadow.
 */
@Composable
private fun PlayerCard(model: OperatorViewModel, card: Card, m: Media, modifier: Modifier) {
    val shape = RoundedCornerShape(13.dp)
    // When the screen is both short and narrow, short takes priority, because it is tested first
    // in each of these size choices.
    val headH = when { m.short -> 36.dp; m.narrow -> 38.dp; else -> 42.dp }
    val bodyMin = when { m.short -> 54.dp; m.narrow -> 60.dp; else -> 67.dp }
    val scoreSize = when { m.short -> 25.sp; m.narrow -> 26.sp; else -> 29.sp }
    // The whole card is the tap target and opens the player keyboard for this card's id. While
    // pressed it draws at 97% scale, which leaves the layout unchanged.
    // The own card reports its bounds (in root coordinates) for the award tip, as FixedSection reports playersRect.
    val reported = if (card.isSelf) modifier.onGloballyPositioned { model.selfCardRect = Rect(it.positionInRoot(), it.size.toSize()) } else modifier
    // The rect is recorded on the outer modifier before Pressable adds anything, so selfCardRect
    // covers the whole card as placed by its parent.
    Pressable(onClick = { model.openPlayerKbd(card.id) }, modifier = reported) { pressed ->
        Column(
            Modifier
                .fillMaxWidth()
                .graphicsLayer { if (pressed) { scaleX = 0.97f; scaleY = 0.97f } }
                .then(if (card.isSelf) Modifier else Modifier.shadow(7.dp, shape, ambientColor = Color(0x21533927), spotColor = Color(0x21533927)))
                .clip(shape)
                .background(Color.White)
                .border(if (card.isSelf) 2.dp else 1.dp, if (card.isSelf) hex(0xCB811F) else Color(0x2470523D), shape)
        ) {
            // header
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(headH)
                    .background(
                        if (card.isSelf) Brush.linearGradient(listOf(hex(0xCE861C), hex(0xB7680D)))
                        else Brush.linearGradient(listOf(hex(0x7D5A47), hex(0x6E4B3D)))
                    )
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                // The anchor sits on the name text, so score bubbles for this player center over
                // the name rather than over the whole card.
                Txt(card.name, size = if (m.narrow) 17.sp else 19.sp, color = Color.White, modifier = Modifier.anchor(model, card.id), weight = W800, maxLines = 1, shrink = true)
            }
            // body
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = bodyMin)
                    .background(Color(0xF2FFFFFF))
                    .padding(horizontal = if (m.short) 5.dp else 6.dp, vertical = if (m.short) 5.dp else 8.dp),
                contentAlignment = Alignment.Center
            ) {
                // The score in the body animates through ScoreText using the same id the keyboard
                // and the anchor use.
                ScoreText(model, card.id, scoreSize, hex(0x211D1A), W800)
            }
        }
    }
}

/** Shows a score; while a slide is pending, scrolls the old value up to reveal the new one. */
@Composable
private fun ScoreText(model: OperatorViewModel, id: String, size: TextUnit, color: Color, weight: FontWeight) {
    // A pending slide for this id switches from plain text to a two-line scroll; with no slide the
    // displayed score is shown directly.
    val slide = model.slides[id]
    Box(Modifier.abBlur(model.abHidden), contentAlignment = Alignment.Center) {
        if (slide == null) {
            Txt(fmt(model.displayedScore(id)), size, color, weight = weight, lineHeight = size, maxLines = 1)
        } else {
            // Drive the vertical slide per display-frame until it has fully played.
            val density = LocalDensity.current
            // The window is exactly one font size tall, and both lines use lineHeight = size, so
            // only one line shows at a time.
            val heightDp = with(density) { size.toDp() }
            val heightPx = with(density) { size.toPx() }
            // Keyed on slide, the progress restarts only for a new Slide object. A recomposition
            // during the same slide resumes from the current time rather than from zero.
            val progress = remember(slide) { mutableFloatStateOf(progressAt(slide)) }
            // The loop waits one frame and then recomputes from the clock, so progress follows
            // elapsed time even when frames are dropped. It stops once progress reaches 1.
            LaunchedEffect(slide) {
                while (progress.floatValue < 1f) {
                    withFrameMillis { }
                    progress.floatValue = progressAt(slide)
                }
            }
            Box(Modifier.height(heightDp).clipToBounds(), contentAlignment = Alignment.TopStart) {
                Column(
                    Modifier.wrapContentHeight(Alignment.Top, unbounded = true).graphicsLayer {
                        // At progress 0 the old value fills the window. At 0.5 the column is
                        // shifted up by half a line, showing the lower half of the old value and
                        // the upper half of the new one. At 1 only the new value shows.
                        translationY = -progress.floatValue * heightPx
                    },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Txt(slide.old, size, color, weight = weight, lineHeight = size, maxLines = 1)
                    Txt(slide.new, size, color, weight = weight, lineHeight = size, maxLines = 1)
                }
            }
        }
    }
}

// Eased progress of a slide over 1.5 seconds since it started.
private fun progressAt(slide: Slide): Float =
    SlideEasing.transform(((SystemClock.uptimeMillis() - slide.startedAt) / 1500f).coerceIn(0f, 1f))

/**
 * Records section of the room screen: a header row with the title and a notice,
 * followed by the lazy list of score records from the operator's feed.
 */
@Composable
private fun Records(model: OperatorViewModel, modifier: Modifier) {
    // The header row has a fixed height and the list takes the rest through weight(1f), so the
    // caller must give Records a bounded height.
    Column(modifier.padding(horizontal = 14.dp)) {
        Row(
            Modifier.fillMaxWidth()
                .drawBehind {
                    // bottom divider line
                    drawRect(
                        hex(0xDED7CF),
                        Offset(0f, size.height - 1.dp.toPx()),
                        Size(size.width, 1.dp.toPx())
                    )
                }
                .padding(top = 5.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.padding(end = 8.dp).size(4.dp, 22.dp).background(hex(0xBC7521), RoundedCornerShape(2.dp))
                )
                // Accent bar and title on the left; the notice text is pushed to the right edge by
                // SpaceBetween.
                Txt("分数记录", 18.sp, hex(0x352D28), weight = W800, maxLines = 1)
            }
            Spacer(Modifier.width(10.dp))
            Txt("棋牌比赛  禁止赌博", 15.sp, hex(0x9C4545), weight = W800, maxLines = 1)
        }
        // The feed is read once, so the placeholder check, the item count, the keys and the rows
        // all see the same list.
        val feed = model.feed
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(start = 2.dp, end = 2.dp, top = 7.dp, bottom = 12.dp)
        ) {
            // An empty feed gets a single placeholder row, since items adds nothing for an
            // empty list.
            if (feed.isEmpty()) item { Txt("暂无记录", 15.sp, hex(0x6D4F3A), Modifier.fillMaxWidth(), align = TextAlign.Center) }
            // Keyed by index, so a record arriving on top comes into view instead of the list
            // holding on to the old first row; every row is drawn by FeedLine.
            items(feed.size, RoomScreenRecordsKey({ i, _ -> i }, feed), RoomScreenRecordsContentType(feed)) { i ->
                RoomScreenRecordsItem(feed, feed, model)(this, i)
            }
        }
    }
}

// One feed row: "sender 给 receiver <score>分", with an optional time label above it.
@Composable
private fun FeedLine(obj: JSONObject, hideBottomLine: Boolean, inlineScore: Boolean) {
    // A missing or non-object sender or receiver becomes an empty object, so the name and id
    // lookups below simply fall through to their defaults.
    val sender = obj.v("sender") as? JSONObject ?: JSONObject()
    val receiver = obj.v("receiver") as? JSONObject ?: JSONObject()
    // Name fallbacks: the nested name first, then a flat field on the record, then "?".
    val fromName = sender.nonBlankString("name") ?: obj.nonBlankString("fromName") ?: "?"
    val receiverName = receiver.nonBlankString("name") ?: obj.nonBlankString("targetName") ?: "?"
    // Three time fields are tried in order; an empty result means no time line is drawn.
    val timeLabel = obj.nonBlankString("timeLabel")
        ?: obj.nonBlankString("createTimeStr")
        ?: obj.nonBlankString("timeStr")
        ?: ""
    // Without a receiver id, receiverId becomes "undefined", which never matches the board id "0".
    val receiverId = receiver.v("id")?.let { jsStr(it) } ?: "undefined"
    // Receiver id "0" or the name "台板" marks a transfer to the board.
    val isBoardReceiver = receiverId == "0" || receiverName == "台板"
    // Missing, false, 0 and the empty string all count as not revoked; any other value strikes the
    // row through and dims it to 55%.
    val isRevoked = obj.v("revoked").let { it != null && it != false && it != 0 && it != "" }
    // A missing score counts as 0 before num and fmt turn it into text.
    val score = num(obj.v("score") ?: 0)
    val scoreText = fmt(score)
    val deco = if (isRevoked) TextDecoration.LineThrough else null
    val scoreStyle = SpanStyle(color = hex(0xA65F2B), fontWeight = W800)
    val feedBody = buildAnnotatedString {
        append(fromName)
        withStyle(SpanStyle(color = if (isBoardReceiver) hex(0x7E552E) else hex(0x3F342E), fontWeight = W700)) {
            append(" 给 ")
        }
        withStyle(SpanStyle(color = hex(if (isBoardReceiver) 0x2563EB else 0x3F342E), fontWeight = W700)) {
            // For a board receiver the fixed board label replaces receiverName, so a record that
            // matched only on id "0" still shows the board label.
            append(if (isBoardReceiver) "台板" else receiverName)
        }
        // Non-breaking space keeps the score on the same line as the receiver.
        append("\u00A0")
        // The inline form puts a placeholder in the text so the score can be blurred on its own;
        // otherwise the score is a plain styled span.
        if (inlineScore) {
            appendInlineContent("score", scoreText)
        } else {
            withStyle(scoreStyle) { append(scoreText) }
        }
        append("分")
    }
    val bodyStyle = textStyle(18.sp, hex(0x4B423C), W700, 29.7.sp, decoration = deco)
    // The inline score is measured so its placeholder matches the blurred text it holds.
    val inlineContent: Map<String, InlineTextContent> = if (inlineScore) {
        // The score is measured at 18sp W800, the same style the placeholder content draws. The
        // placeholder is then exactly the size of the blurred text, converted from px to sp
        // through the density.
        val measurer = rememberTextMeasurer()
        val density = LocalDensity.current
        val measured = measurer.measure(scoreText, TextStyle(fontSize = 18.sp, fontWeight = W800))
        mapOf(
            "score" to InlineTextContent(
                Placeholder(
                    with(density) { measured.size.width.toSp() },
                    with(density) { measured.size.height.toSp() },
                    PlaceholderVerticalAlign.TextCenter
                )
            ) {
                // Blur is always on here, because the inline form is chosen only when abHidden is
                // set.
                Box(Modifier.abBlur(true), contentAlignment = Alignment.TopStart) {
                    Txt(scoreText, 18.sp, hex(0xA65F2B), weight = W800, maxLines = 1, decoration = deco)
                }
            }
        )
    } else emptyMap()
    // The whole row, time label included, is dimmed when revoked; the line-through is applied to
    // the body and the time label separately through deco.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (isRevoked) 0.55f else 1f)
            .drawBehind {
                // The divider is drawn inside the row's own bounds along the bottom edge, before
                // padding is applied.
                if (!hideBottomLine) {
                    drawRect(
                        hex(0xDED7CF),
                        topLeft = Offset(0f, size.height - 1.dp.toPx()),
                        size = Size(size.width, 1.dp.toPx())
                    )
                }
            }
            .padding(horizontal = 2.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The time label is shown only when one of the three time fields was non-empty.
        if (timeLabel.isNotEmpty()) Txt(timeLabel, 14.sp, hex(0xAAA19A), weight = W600, lineHeight = 19.6.sp, decoration = deco)
        BasicText(feedBody, style = bodyStyle, inlineContent = inlineContent)
    }
}

/**
 * Returns the value as jsStr text, or null when the key is missing or the text is empty;
 * whitespace-only text is kept.
 */
private fun JSONObject.nonBlankString(key: String): String? =
    v(key)?.let { jsStr(it) }?.takeIf { it.isNotEmpty() }

/**
 * Full-screen overlay that records its own rect in root coordinates and passes it to every score
 * bubble. Each bubble places itself relative to this rect, using anchor rects recorded elsewhere.
 */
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
                // key(sf.key) keeps each bubble's clock and frame loop with that bubble as others
                // are added or removed.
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
    val startScale = EaseCss.transform(1f / 3f) * 0.5f + 0.5f
    // startScale equals the scale reached at t = 180, so the scale carries on without a break into
    // the enlarging phase, even though the fade-in has covered only a third of its 300ms curve by
    // then.
    return when {
        t < 80L -> 0f to 0.5f
        t < 180L -> {
            val eased = EaseCss.transform((t - 80) / 300f)
            eased to eased * 0.5f + 0.5f
        }
        // Example at t = 305: (305 − 180) / 250 = 0.5 of the ease-out toward 1.8. From t = 430 the
        // input is capped at 1, so the scale holds at 1.8 until 4180.
        t < 4180L -> 1f to lerp(startScale, 1.8f, EaseOutCss.transform(((t - 180) / 250f).coerceAtMost(1f)))
        t < 4480L -> 1f to lerp(1.8f, 1.0f, EaseInCss.transform(((t - 4180) / 250f).coerceAtMost(1f)))
        // 淡出并缩小
        else -> {
            // Example at t = 4730: progress is 0.5. From t = 4980 onward both alpha and scale are
            // 0.
            val progress = ((t - 4480) / 500f).coerceAtMost(1f)
            (1f - EaseCss.transform(progress)) to (1f - EaseInCss.transform(progress))
        }
    }
}

/**
 * Draws one floating score text over its player's anchor. The text is sized from the layer width,
 * kept on screen at its 1.8× peak, and animated by floatFrame from the bubble's age.
 */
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
    // The frame loop above is already started. While the anchor is missing, the bubble draws
    // nothing but keeps ticking, and it appears if the anchor is recorded before it fades.
    val anchor = model.anchors[f.id] ?: return

    val px = density.density
    // scale is the layer width in dp relative to 375dp, capped at 2. For example, a 411dp layer
    // gives about 1.096.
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
    // The 1.8 factor is the peak scale from floatFrame. Example: maxW 1000px and text 700px gives
    // 1260 > 1000, so the font shrinks by 1000 / 1260 ≈ 0.79 and is measured again.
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
    // The anchor is converted into layer coordinates. The bubble is skipped when the anchor lies
    // wholly above the layer or starts below its bottom.
    val top = anchor.top - rect.top
    if (anchor.bottom - rect.top < 0f || top > rect.height) return

    val pad = 4f * scale * px
    val cx = anchor.center.x - rect.left
    val half = 0.9f * w + pad
    // half is the text's half-width at 1.8× scale plus padding. Clamping the center between half
    // and width − half keeps the enlarged text inside the layer horizontally.
    val x = max(half, min(cx, rect.width - half))
    // y sits scale × 16dp above the anchor top, held between a top margin and a bottom limit of
    // 1.4 text heights plus padding.
    val y = max(0.4f * h + pad, min(top - scale * 16f * px, rect.height - h * 1.4f - pad))
    val (fade, grow) = floatFrame(now - f.born)
    val color = hex(if (f.up) 0xFF3333 else 0x0000FF)
    val style = TextStyle(fontSize = fontSize.sp, fontWeight = W700)

    Box(
        Modifier.graphicsLayer {
            // The box is shifted so the text's horizontal center lands on x. graphicsLayer scales
            // around the box center by default, so growing keeps the text centered there.
            translationX = x - w / 2
            translationY = y
            alpha = fade
            scaleX = grow
            scaleY = grow
        }
    ) {
        // A white stroked copy is drawn first and the coloured fill on top, giving the text an
        // outline as thick as pad.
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

/**
 * Linear interpolation; t = 0 gives a and t = 1 gives b.
 */
private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

// Header of the room screen: room title, meta text with a status dot, and the action buttons.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RoomHeader(vm: OperatorViewModel, view: RoomView?, media: Media) {
    // n is the narrow flag; it shrinks padding, font sizes and chip spacing.
    val n = media.narrow
    Box(
        Modifier
            .zIndex(2f)
            .fillMaxWidth()
            .shadow(3.dp, RoundedCornerShape(0.dp), clip = false, ambientColor = Color(0x14543A29), spotColor = Color(0x14543A29))
            .background(Color(0xF5FFFDF9))
            .drawBehind {
                drawRect(
                    hex(0xE8E1D8),
                    topLeft = Offset(0f, size.height - 1.dp.toPx()),
                    size = Size(size.width, 1.dp.toPx())
                )
            }
            .padding(start = if (n) 10.dp else 14.dp, end = if (n) 10.dp else 14.dp, top = 10.dp, bottom = 10.dp)
    ) {
        // The measure block reads children by index: measurables[0] is the title column and
        // measurables[1] is the chip FlowRow, so their order here must stay the same.
        Layout(content = {
            Column {
                Txt(
                    view?.roomName.orEmpty(),
                    (if (n) 20 else 22).sp,
                    hex(0x352A24),
                    weight = W800,
                    lineHeight = if (n) 23.sp else 25.3.sp,
                    maxLines = 1,
                    softWrap = true
                )
                Row(Modifier.padding(top = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .padding(end = 6.dp)
                            .size(8.dp)
                            .drawBehind {
                                drawCircle(
                                    color = Color(0x1F39BE62),
                                    radius = this.size.minDimension / 2 + 3.dp.toPx()
                                )
                            }
                            .background(hex(0x39BE62), CircleShape)
                    )
                    Txt(
                        view?.metaText.orEmpty(), 14.sp, hex(0x8A8179), maxLines = 1,
                        softWrap = true
                    )
                }
            }
            FlowRow(
                verticalArrangement = Arrangement.spacedBy(if (n) 5.dp else 6.dp),
                horizontalArrangement = Arrangement.spacedBy(if (n) 5.dp else 6.dp)
            ) {
                // The voice chip's leading box reads voiceEnabled through RoomHeaderVoiceBox, so
                // it redraws with that flag.
                HeadAction("语音", n, onClick = { vm.toggleVoiceFromPage() }, leading = { RoomHeaderVoiceBox(vm)() })
                HeadAction("明细", n, onClick = { vm.openLog() })
                HeadAction("换位", n, onClick = { vm.openSeats() })
                HeadAction("改名", n, onClick = { vm.openRename() })
                // Only the logout chip uses danger, which turns its text red.
                HeadAction("退出", n, danger = true, onClick = { vm.doLogout() })
            }
        }) { measurables, constraints ->
            // Title on the left and actions on the right when the actions leave room; otherwise stacked.
            val loose = constraints.copy(minWidth = 0, minHeight = 0)
            // The actions are measured first with loose constraints, so the title is given only
            // the width the chips leave over.
            val actions = measurables[1].measure(loose)
            // Side by side requires the chips to be strictly narrower than the bounded width;
            // otherwise the title gets the full width and the chips go below it.
            val sideBySide = constraints.hasBoundedWidth && actions.width < constraints.maxWidth
            val title = measurables[0].measure(
                if (sideBySide) loose.copy(maxWidth = constraints.maxWidth - actions.width) else loose
            )
            val width = if (constraints.hasBoundedWidth) constraints.maxWidth else maxOf(title.width, actions.width)
            // Side by side, the row is as tall as the taller part and both parts are centered
            // vertically; when stacked, the heights add up.
            val height = if (sideBySide) maxOf(title.height, actions.height) else title.height + actions.height
            layout(width, height) {
                if (sideBySide) {
                    title.placeRelative(0, (height - title.height) / 2)
                    actions.placeRelative(width - actions.width, (height - actions.height) / 2)
                } else {
                    title.placeRelative(0, 0)
                    actions.placeRelative(0, title.height)
                }
            }
        }
    }
}

/**
 * Round board dial. Tapping opens the keyboard for id "0", the same id the feed uses for a board
 * receiver and the anchor key for board bubbles. When off, the dial is dimmed, has no shadow, and
 * ignores taps.
 */
@Composable
private fun BoardCore(model: OperatorViewModel, on: Boolean, media: Media) {
    // The dial diameter follows the same rule as the cross grid's middle column, but uses 0.28 of
    // the width and a 124dp maximum.
    val size = if (media.narrow) 92.dp else clampDp(92.dp, (media.vw * 0.28f), 124.dp)
    Pressable({ model.openPlayerKbd("0") }, enabled = on) {
        Column(
            Modifier.size(size).alpha(if (on) 1f else 0.78f)
                .then(if (on) Modifier.shadow(6.dp, CircleShape, ambientColor = Color(0x1C533927), spotColor = Color(0x1C533927)) else Modifier)
                .background(Color(0xE6FFFFFF), CircleShape)
                .border(1.dp, hex(0xD8CFC5), CircleShape),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (on) {
                Txt("台板", 14.sp, hex(0x75665B), Modifier.anchor(model, "0"), weight = W700)
                // Font size steps down with the length of the formatted score. Example, not
                // narrow: 7 characters gives 23sp, 5 characters gives 25sp on a short screen and
                // 32sp otherwise, and 8 or more gives 18sp.
                val len = fmt(model.displayedScore("0")).length
                // Smaller font for longer scores so they fit inside the dial
                val f = if (media.narrow) (if (len >= 8) 14 else if (len >= 6) 18 else 22).sp else (if (len >= 8) 18 else if (len >= 6) 23 else if (media.short) 25 else 32).sp
                // The score is limited to the dial width minus 12dp and clipped, so a long value
                // cannot spill outside the circle.
                Box(Modifier.padding(top = 1.dp).widthIn(max = size - 12.dp).clipToBounds(), contentAlignment = Alignment.Center) { ScoreText(model, "0", f, hex(0x3B312B), W900) }
            } else { Txt("台板", 14.sp, hex(0x75665B), weight = W700); Txt("未开启", 11.sp, hex(0xAAA19A), Modifier.padding(top = 3.dp)) }
        }
    }
}

/**
 * Callable row content for Records: picks the record at index and draws it with FeedLine. Records
 * passes the same list as items and feed, so the row at lastIndex is drawn without a bottom
 * divider.
 */
private class RoomScreenRecordsItem(
    private val items: List<JSONObject>,
    private val feed: List<JSONObject>,
    private val vm: OperatorViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val it = items[index]
        FeedLine(it, index == feed.lastIndex, vm.abHidden)
    }
}

/**
 * Adapts a two-argument key lambda to the one-argument form items expects, by looking up the
 * record at the index first.
 */
private class RoomScreenRecordsKey(
    private val key: (index: Int, item: JSONObject) -> Any,
    private val items: List<JSONObject>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}

/**
 * Content type for every row is null, so all rows share one type; items[index] is still read, so
 * an out-of-range index throws.
 */
private class RoomScreenRecordsContentType(
    private val items: List<JSONObject>
) : (Int) -> Any? {
    // 所有条目同一内容类型
    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

/**
 * Wraps VoiceBox so the leading slot of the voice chip reads vm.voiceEnabled when it is invoked.
 */
private class RoomHeaderVoiceBox(
    private val vm: OperatorViewModel,
) {
    @Composable
    operator fun invoke() {
        VoiceBox(vm.voiceEnabled)
    }
}

/** Holds value between min and max, e.g. clampDp(92.dp, 140.dp, 124.dp) gives 124.dp. */
private fun clampDp(min: Dp, value: Dp, max: Dp): Dp = value.coerceIn(min, max)

/**
 * 房间页：顶栏，下面主卡片区与分数记录（RoomScreenMeasurePolicy 分高度，记录区不小于最小高度），
 * 飘分层、连接状态和加分提示叠在上面；任意点击先唤醒防窥遮罩。
 */
@Composable
fun RoomScreen(vm: OperatorViewModel, vp: Viewport) {
    // Breakpoints: narrow below 360dp wide, short below 640dp tall; vw and vh carry the full
    // viewport size for the proportional sizes.
    val media = Media(narrow = vp.w < 360.dp, short = vp.h < 640.dp, vw = vp.w, vh = vp.h)
    val view = vm.roomView
    // Keyed on vm, so the gesture loop restarts when a different model is passed; it runs for
    // every gesture on the whole screen.
    Box(Modifier.fillMaxSize().background(hex(0xF6F1EA)).pointerInput(vm) { awaitEachGesture { awaitTapAbKick(vm) } }) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            RoomHeader(vm, view, media)
            // BoxWithConstraints exposes the body's height after the header, which both the
            // measure policy and the section height depend on.
            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                val minRec = with(LocalDensity.current) { 180.dp.roundToPx() }
                val policy = remember(minRec, constraints.maxHeight) { RoomScreenMeasurePolicy(minRec, constraints.maxHeight) }
                // Example: a 700dp body gives 420dp. A 400dp body on a short screen gives 240dp,
                // raised to the 260dp floor.
                val section = (maxHeight * 0.6f).coerceAtLeast(if (media.short) 260.dp else 300.dp)
                // The two children reach RoomScreenMeasurePolicy in this order, section first and
                // records second, inside a vertical scroll.
                Layout({
                    // The Box is composed even while view is null, so the policy always receives
                    // two children.
                    Box { if (view != null) FixedSection(vm, view, media, section) }
                    Records(vm, Modifier)
                }, Modifier.verticalScroll(rememberScrollState()), policy)
            }
        }
        // Composed after the body column, so bubbles draw above the cards and the records.
        FloatLayer(vm)
        // The connection message is pinned to the bottom center and turns red when connErr is set.
        if (vm.connShow) Txt(vm.connText, 13.sp, Color.White, Modifier.align(Alignment.BottomCenter).padding(bottom = 18.dp)
            .background(if (vm.connErr) hex(0xA44D45) else Color(0xCC5F5148), RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 6.dp))
        if (vm.awardShow) {
            // The award tip centers on the own card or on the whole players area, depending on
            // awardAnchorSelf.
            val r = if (vm.awardAnchorSelf) vm.selfCardRect else vm.playersRect
            Txt(vm.awardMsg, 16.sp, Color.White, Modifier.layout { m, c ->
                val p = m.measure(c.copy(minWidth = 0, minHeight = 0))
                // The tip is measured without minimums and placed so its center lands on r's
                // center. Example: center (540, 800) and tip 300×90 gives (390, 755).
                layout(p.width, p.height) { p.place((r.center.x - p.width / 2f).roundToInt(), (r.center.y - p.height / 2f).roundToInt()) }
            }.background(hex(0x3E7D3A), RoundedCornerShape(10.dp)).padding(horizontal = 14.dp, vertical = 8.dp), weight = W800)
        }
        // The keyboard sheet and the dialogs are composed last, so they sit above every other
        // layer.
        KbdSheet(vm, media.short)
        RenameDialog(vm)
        LogDialog(vm)
        VoiceDialog(vm)
    }
}

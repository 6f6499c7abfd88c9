package com.jf123689.jifen.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FixedSection(model: OperatorViewModel, view: RoomView, media: Media, sectionHeight: Dp) {
    val unit = if (media.narrow) 8.dp else 12.dp
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = unit, top = 12.dp, end = unit, bottom = 6.dp),
    ) {
        // Reports the players area bounds (in root coordinates) to the view model
        val mod2 = Modifier
            .fillMaxWidth()
            .padding(bottom = if (model.hasSelfTip) 52.dp else 0.dp)
            .onGloballyPositioned { coords ->
                model.setPlayersRect(Rect(coords.positionInRoot(), coords.size.toSize()))
            }
        // Both branches reuse mod2, so the players rect is reported in either layout. The padding
        // comes before onGloballyPositioned, so the reported rect leaves out the 52dp kept for the
        // self tip. The cross layout gets an exact height; the other only a minimum, so it can
        // grow.
        if (view.cross) Box(mod2.height(sectionHeight), contentAlignment = Alignment.TopStart) { CrossGrid(model, view, media) }
        else Column(mod2.heightIn(min = sectionHeight), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Keying by id keeps each card's state with its player when the list reorders. The
                // width fits the content but is held between 100 and 154dp.
                for (c in view.cards) key(c.id) { PlayerCard(model, c, media, Modifier.width(IntrinsicSize.Max).widthIn(100.dp, 154.dp)) }
            }
            Spacer(Modifier.height(14.dp))
            BoardCore(model, view.boardOn, media)
            // The spacer is added only when a self card exists.
            view.selfCard?.let { c -> Spacer(Modifier.height(12.dp)); PlayerCard(model, c, media, Modifier.width(IntrinsicSize.Max).widthIn(100.dp, 154.dp)) }
        }
        // With no stats the whole row is skipped, including its 7dp top gap.
        if (view.stats.isNotEmpty()) {
            FlowRow(Modifier.fillMaxWidth().padding(top = 7.dp), horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                for (s in view.stats) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Txt(s.label+" ", 15.sp, if (s.isOut) hex(0xB43D35) else hex(0x8A7D73), weight = w700)
                        // Only the value is blurred when abHidden is set; the label stays
                        // readable.
                        Txt(s.value, 15.sp, if (s.isOut) hex(0xB43D35) else hex(0x6F5040), weight = w900, modifier = abBlur(Modifier, model.abHidden))
                    }
                }
            }
        }
    }
}

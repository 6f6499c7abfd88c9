package com.jf123689.jifen.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Records section of the room screen: a header row with the title and a notice,
 * followed by the lazy list of score records from the operator's feed.
 */
@Composable
private fun Records(model: OperatorViewModel, modifier: Modifier) {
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
                Txt("分数记录", 18.sp, hex(0x352D28), w = W800, maxLines = 1)
            }
            // Keeps at least 10dp between title and notice when the row is too narrow for
            // SpaceBetween to leave a gap.
            Spacer(Modifier.width(10.dp))
            Txt("棋牌比赛  禁止赌博", 15.sp, hex(0x9C4545), w = W800, maxLines = 1)
        }
        val feed = model.feed
        // weight(1f) gives the list all height left below the header, so the header stays fixed
        // while records scroll.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(start = 2.dp, end = 2.dp, top = 7.dp, bottom = 12.dp)
        ) {
            // An empty feed gets a single placeholder row, since itemsIndexed adds nothing for an
            // empty list.
            if (feed.isEmpty()) item { Txt("暂无记录", c = C6d4f3a, center = true) }
            itemsIndexed(feed) { _, e ->
                val bg =
                    if (e.type =="error") Cfde8e2 else if ((e.number ?: 0) >=0) Cfdbf92 else Cfcdcd1
                val tc =
                    if (e.type =="error") Ca6382f else if ((e.number ?: 0) >=0) C1b5e21 else Cb71c1c
                Row(
                    Modifier.fillMaxWidth().height(52.dp)
                        .drawBehind { drawRect(Cf0e4e2, Offset(0f, size.height - 1.dp.toPx()), Size(size.width, 1.dp.toPx())) }
                        .background(bg).padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // A missing table is shown as "--".
                    Txt("${e.timestamp} · [${e.table ?: "--"}]", 15.sp, tc, w = W700)
                    Spacer(Modifier.width(8.dp))
                    // Taking the remaining width lets the value sit right-aligned after the
                    // timestamp.
                    Box(Modifier.weight(1f), Alignment.CenterEnd) {
                        // Error rows always show their text large, even if a number is present;
                        // otherwise a number is formatted by recordNumStr, and rows with neither
                        // show the plain text at default size.
                        if (e.type =="error") Txt(e.text, 22.sp, tc, w = W900)
                        else if (e.number != null) Txt(recordNumStr(e), 22.sp, tc, w = W900)
                        else Txt(e.text, c = tc)
                    }
                }
            }
        }
    }
}

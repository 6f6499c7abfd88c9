package com.jf123689.jifen.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

// Header of the room screen: room title, meta text with a status dot, and the action buttons.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RoomHeader(vm: OperatorViewModel, view: RoomView?, media: Media) {
    val n = media.narrow
    // The raised zIndex keeps the shadow drawn over the content that follows.
    Box(
        Modifier
            .zIndex(2f)
            .fillMaxWidth()
            .shadow(3.dp, RoundedCornerShape(0.dp), clip = false, ambientColor = Color(0x14543A29), spotColor = Color(0x14543A29))
            .background(Color(0xF5FFFDF9))
            .drawBehind {
                // One-pixel-high divider along the bottom edge; it is measured before the padding,
                // so it spans the full header width.
                drawRect(
                    hex(0xE8E1D8),
                    topLeft = Offset(0f, size.height - 1.dp.toPx()),
                    size = Size(size.width, 1.dp.toPx())
                )
            }
            .padding(start = if (n) 10.dp else 14.dp, end = if (n) 10.dp else 14.dp, top = 10.dp, bottom = 10.dp)
    ) {
        Layout(content = {
            Column {
                Txt(
                    view?.roomName.orEmpty(),
                    (if (n) 20 else 22).sp,
                    hex(0x352A24),
                    weightMode = W800,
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
                                // The halo is 3 dp wider than the dot (radius 4 + 3 = 7 dp) and is
                                // painted before the solid dot, spilling outside the 8 dp box.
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
                HeadAction("语音", n, onClick = { vm.toggleVoiceFromPage() }, icon = { roomHeaderIcon(vm) })
                HeadAction("明细", n, onClick = { vm.openLog() })
                HeadAction("换位", n, onClick = { vm.openSeats() })
                HeadAction("改名", n, onClick = { vm.openRename() })
                HeadAction("退出", n, danger = true, onClick = { vm.doLogout() })
            }
        }) { measurables, constraints ->
            // Title on the left and actions on the right when the actions leave room; otherwise stacked.
            val loose = constraints.copy(minWidth = 0, minHeight = 0)
            // Actions are measured first because the title's width limit depends on what they
            // leave; children are read by index, so the Column must stay first and the FlowRow
            // second.
            val actions = measurables[1].measure(loose)
            // Strict less-than: actions that fill the whole width, or an unbounded width, force
            // the stacked layout.
            val sideBySide = constraints.hasBoundedWidth && actions.width < constraints.maxWidth
            // Side by side the title gets the remainder, e.g. max 360 px with actions 200 px
            // leaves the title at most 160 px.
            val title = measurables[0].measure(
                if (sideBySide) loose.copy(maxWidth = constraints.maxWidth - actions.width) else loose
            )
            // With no width bound, the wider child sets the width.
            val width = if (constraints.hasBoundedWidth) constraints.maxWidth else maxOf(title.width, actions.width)
            val height = if (sideBySide) maxOf(title.height, actions.height) else title.height + actions.height
            layout(width, height) {
                if (sideBySide) {
                    // Side by side, each child is centred vertically within the taller of the two.
                    title.placeRelative(0, (height - title.height) / 2)
                    actions.placeRelative(width - actions.width, (height - actions.height) / 2)
                } else {
                    title.placeRelative(0, 0)
                    // Stacked, the actions start at the left edge directly under the title.
                    actions.placeRelative(0, title.height)
                }
            }
        }
    }
}

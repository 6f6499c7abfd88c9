package com.jf123689.jifen.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The frame of the room's dialogs, as in SeatModal: a dark scrim whose tap calls onClose, and a
 * rounded sheet (centred, or at the foot of the screen when bottom) with the title and ×.
 */
@Composable
private fun DialogFrame(title: String, onClose: () -> Unit, bottom: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    val vp = LocalViewport.current
    val shape = if (bottom) RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp) else RoundedCornerShape(16.dp)
    Box(Modifier.fillMaxSize(), contentAlignment = if (bottom) Alignment.BottomCenter else Alignment.Center) {
        Box(Modifier.fillMaxSize().background(Color(0x99000000)).noRippleClick(onClose))
        // blockTouches keeps taps inside the sheet from reaching the scrim.
        Column(
            (if (bottom) Modifier else Modifier.padding(12.dp))
                .widthIn(max = 440.dp).fillMaxWidth().heightIn(max = vp.h * 0.9f)
                .blockTouches()
                .shadow(24.dp, shape, ambientColor = Color(0x59000000), spotColor = Color(0x59000000))
                .background(hex(0xf8f5f0), shape)
                .clip(shape)
                .navigationBarsPadding()
                .padding(vertical = 18.dp),
        ) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Txt(title, 20.sp, hex(0x352a24), Modifier.weight(1f), weight = W700, maxLines = 1, shrink = true)
                Box(Modifier.size(34.dp).background(hex(0xeee6dc), RoundedCornerShape(8.dp)).noRippleClick(onClose),
                    contentAlignment = Alignment.Center) { Txt("×", 26.sp, hex(0x5f5148), lineHeight = 26.sp) }
            }
            content()
        }
    }
}

/** A dialog button like UpdateDialog's: primary is the green one. */
@Composable
private fun DlgBtn(text: String, primary: Boolean, modifier: Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Pressable(onClick, modifier, enabled = enabled) { pressed ->
        val bg = if (primary) (if (pressed) hex(0x5AA84F) else hex(0x6CB96A)) else if (pressed) hex(0xF2F2F2) else Color.White
        Box(
            Modifier.fillMaxWidth().height(46.dp).alpha(if (enabled) 1f else 0.6f)
                .background(bg, RoundedCornerShape(10.dp))
                .border(1.dp, if (primary) bg else hex(0xDDDDDD), RoundedCornerShape(10.dp)),
            Alignment.Center,
        ) { Txt(text, 17.sp, if (primary) Color.White else hex(0x666666), weight = if (primary) W700 else W600, maxLines = 1) }
    }
}

/** A small pill of the log toolbar; on fills it green. */
@Composable
private fun ToolChip(text: String, on: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.height(30.dp)
            .background(if (on) hex(0x6CB96A) else Color.White, RoundedCornerShape(15.dp))
            .border(1.dp, if (on) hex(0x6CB96A) else hex(0xDDDDDD), RoundedCornerShape(15.dp))
            .noRippleClick(onClick).padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) { Txt(text, 13.sp, if (on) Color.White else hex(0x5f5148), weight = W600, maxLines = 1) }
}

/** 数字键盘：给 kbdTarget 加分；预设芯片填入，数字键逐位输入。compact 是房间页的 Media.short。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun KbdSheet(vm: OperatorViewModel, compact: Boolean) {
    if (!vm.kbdOpen) return
    val chips = remember(vm, compact) { KeyboardPresetChips(vm, compact) }
    DialogFrame("给 ${vm.kbdTarget?.name ?: "?"} 加分", vm::closeKbd, bottom = true) {
        Box(
            Modifier.padding(16.dp).fillMaxWidth().height(56.dp)
                .background(Color.White, RoundedCornerShape(10.dp)).border(1.dp, hex(0xe8e1d8), RoundedCornerShape(10.dp))
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            if (vm.kbdBuf.isEmpty()) Txt("输入分数", 18.sp, hex(0xAAA19A))
            else Txt(vm.kbdBuf, 28.sp, hex(0x352a24), Modifier.testTag("kbd_buf"), weight = W800, maxLines = 1)
        }
        FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) { with(chips) { Content() } }
        Column(Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for (row in listOf("123", "456", "789", "D0K")) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (c in row) {
                    val k = when (c) { 'D' -> "删除"; 'K' -> "确定"; else -> c.toString() }
                    val ok = c == 'K'
                    Pressable({ when (c) { 'D' -> vm.kbdDel(); 'K' -> vm.kbdConfirm(); else -> vm.kbdKey(k) } },
                        Modifier.weight(1f).testTag("kbd_$k")) { pressed ->
                        Box(
                            Modifier.fillMaxWidth().height(if (compact) 46.dp else 52.dp).background(
                                if (ok) (if (pressed) hex(0x5AA84F) else hex(0x6CB96A)) else if (pressed) hex(0xeee6dc) else Color.White,
                                RoundedCornerShape(10.dp)),
                            Alignment.Center,
                        ) { Txt(k, if (k.length == 1) 24.sp else 17.sp, if (ok) Color.White else hex(0x352a24), weight = W700, maxLines = 1) }
                    }
                }
            }
        }
    }
}

/** 改名弹窗 */
@Composable
fun RenameDialog(vm: OperatorViewModel) {
    if (!vm.renameOpen) return
    DialogFrame("修改昵称", vm::closeRename) {
        Column(Modifier.padding(start = 16.dp, end = 16.dp, top = 14.dp)) {
            BasicTextField(
                vm.renameText, { vm.renameText = it }, Modifier.fillMaxWidth().testTag("rename_input"),
                singleLine = true, textStyle = textStyle(16.sp, hex(0x1A1A1A)), cursorBrush = SolidColor(hex(0x5AA84F)),
                decorationBox = { inner ->
                    Box(Modifier.fillMaxWidth().height(46.dp).background(Color.White, RoundedCornerShape(10.dp))
                        .border(1.dp, hex(0xe8e1d8), RoundedCornerShape(10.dp)).padding(horizontal = 14.dp),
                        contentAlignment = Alignment.CenterStart) {
                        if (vm.renameText.isEmpty()) Txt("请输入新昵称", 16.sp, hex(0xAAA19A))
                        inner()
                    }
                },
            )
            // The minimum height keeps the buttons still when an error appears.
            Box(Modifier.padding(vertical = 8.dp).heightIn(min = 18.dp)) {
                if (vm.renameErr.isNotEmpty()) Txt(vm.renameErr, 13.sp, hex(0xFA5151))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                DlgBtn("取消", false, Modifier.weight(1f)) { vm.closeRename() }
                DlgBtn(if (vm.renameSaving) "保存中…" else "保存", true, Modifier.weight(1f), enabled = !vm.renameSaving) { vm.submitRename() }
            }
        }
    }
}

/** 计分明细：分页列表（近底自动加载）、只看我、筛选抽屉；退回在 LogCard 里。 */
@Composable
fun LogDialog(vm: OperatorViewModel) {
    if (!vm.logOpen) return
    val list = rememberLazyListState()
    LaunchedEffect(list) {
        // Near bottom: the last visible item is within 3 of the end of a non-empty list.
        snapshotFlow {
            val info = list.layoutInfo
            vm.logList.isNotEmpty() && (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 3
        }.collect(logNearBottomCollector(vm))
    }
    // One box holds the log sheet and, over it, the filter drawer.
    Box(Modifier.fillMaxSize()) {
        DialogFrame("计分明细", vm::closeLog) {
            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Txt("共 ${vm.logTotal} 条", 13.sp, hex(0x75665b), Modifier.weight(1f), maxLines = 1)
                ToolChip("只看我", vm.logMyOnly) { vm.toggleMyOnly() }
                ToolChip("筛选", vm.logFilterActive) { vm.openLogFilter() }
            }
            LazyColumn(Modifier.padding(horizontal = 16.dp).fillMaxWidth().heightIn(min = 240.dp).weight(1f, fill = false), state = list) {
                if (vm.logList.isEmpty()) item { LogEmptyTextItem(vm) }
                else {
                    logItems(vm, vm.logList)
                    if (vm.logMoreShow) item { LogLoadMoreItem(vm) }
                    if (vm.logNomoreShow) item {
                        Txt("没有更多了", 12.sp, hex(0x999999), Modifier.fillMaxWidth().padding(16.dp), align = TextAlign.Center)
                    }
                }
            }
        }
        if (vm.logFilterOpen) {
            // "全部" (id "") clears one side of the filter; MemberChips shows it filled while unset.
            val members = listOf("" to "全部") + vm.filterMembers()
            DialogFrame("筛选", vm::closeLogFilter, bottom = true) {
                Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                    Txt("给分人", 14.sp, hex(0x75665b), Modifier.padding(top = 14.dp, bottom = 8.dp), weight = W600)
                    LogFromIdChips(members, vm)
                    Txt("收分人", 14.sp, hex(0x75665b), Modifier.padding(top = 14.dp, bottom = 8.dp), weight = W600)
                    LogTargetIdChips(members, vm)
                    Txt("分数", 14.sp, hex(0x75665b), Modifier.padding(top = 14.dp, bottom = 8.dp), weight = W600)
                    LogScoreRow(vm)
                }
                Row(Modifier.padding(start = 16.dp, end = 16.dp, top = 18.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    DlgBtn("重置", false, Modifier.weight(1f)) { vm.resetLogFilter() }
                    DlgBtn("确定", true, Modifier.weight(1f)) { vm.applyLogFilter() }
                }
            }
        }
    }
}

/** 语音播报：选语音包（点选即试听），开启或取消。 */
@Composable
fun VoiceDialog(vm: OperatorViewModel) {
    if (!vm.voiceModalOpen) return
    DialogFrame("语音播报", vm::closeVoiceModal) {
        Txt("选择语音包，点选可试听", 13.sp, hex(0x75665b), Modifier.padding(16.dp))
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (vm.voiceList.isEmpty()) Txt("未配置语音包", 14.sp, hex(0x999999), Modifier.fillMaxWidth().padding(24.dp), align = TextAlign.Center)
            for (v in vm.voiceList) {
                val on = v.id == vm.selectedVoiceId
                Row(
                    Modifier.fillMaxWidth().height(48.dp)
                        .background(if (on) hex(0xEEF7ED) else Color.White, RoundedCornerShape(10.dp))
                        .border(1.dp, if (on) hex(0x6CB96A) else hex(0xe8e1d8), RoundedCornerShape(10.dp))
                        .noRippleClick { vm.pickVoice(v.id) }.padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Txt(v.name, 16.sp, hex(0x352a24), Modifier.weight(1f), weight = if (on) W700 else W500, maxLines = 1, ellipsis = true)
                    if (vm.previewId == v.id) Txt("试听中…", 12.sp, hex(0x5AA84F))
                    else if (on) Txt("✓", 18.sp, hex(0x5AA84F), weight = W700)
                }
            }
        }
        Row(Modifier.padding(start = 16.dp, end = 16.dp, top = 18.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            DlgBtn("取消", false, Modifier.weight(1f)) { vm.voiceCancel() }
            DlgBtn("开启播报", true, Modifier.weight(1f)) { vm.voiceConfirm() }
        }
    }
}

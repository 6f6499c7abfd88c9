/*
 * Shows an update prompt as a full-screen overlay that is driven only by the state of an
 * UpdateViewModel. The overlay holds a version line, a changelog, a progress bar and two buttons.
 * The composable reads `info`, `show`, `downloading`, `progress`, `ready`, `needPermission` and
 * `error` on each recomposition. Clicks are passed back as `dismiss()`, `start()` or
 * `openLanding()`, so all download and install logic stays in the view model.
 */
package com.jf123689.jifen.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 1048576 is 1024 × 1024. For example, 5242880 bytes gives "5.0MB" and 1048575 gives "1023KB". Any
 * size under 1024 bytes divides to 0 and is raised to "1KB".
 */
private fun fmtSize(b: Long): String {
    return when {
        b >= 1048576 -> "%.1fMB".format(b / 1048576.0)
        else -> "${(b / 1024).coerceAtLeast(1)}KB"
    }
}

/**
 * 更新弹窗：有更新信息且 show 为真时居中显示。
 * 点「立即更新」→ 下载（进度条）→ 就绪后按钮变「立即安装」。
 */
@Composable
fun UpdateDialog(upd: UpdateViewModel) {
    // Both checks must pass: a null `info` hides the dialog even when `show` is true.
    val info = upd.info ?: return
    if (!upd.show) return
    // The 0x80 alpha in the ARGB colour dims the screen behind the card by about half.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x80000000))
            .blockTouches()   // 更新弹窗挡住底层控件
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        // `widthIn` caps the card at 380dp on wide screens, and `fillMaxWidth` lets it fill
        // narrower ones.
        Column(
            Modifier
                .widthIn(max = 380.dp)
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(16.dp))
                .padding(start = 24.dp, end = 24.dp, top = 26.dp, bottom = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 标题
            Txt("发现新版本", 20.sp, hex(0x1A1A1A), weight = W700)
            Spacer(Modifier.height(6.dp))
            // This produces text such as "v1.2 → v1.3  ·  5.0MB". The size suffix is left out when
            // `size` is zero or negative.
            Txt(
                "v${upd.versionName} → v${info.versionName}" +
                    (if (info.size > 0) "  ·  " + fmtSize(info.size) else ""),
                14.sp, hex(0x888888)
            )
            Spacer(Modifier.height(16.dp))

            // 更新内容
            val body = info.changelog.ifBlank { "优化体验，修复已知问题。" }
            // A blank or whitespace-only changelog falls back to a default message. With the
            // height capped at 220dp and `verticalScroll`, a long changelog scrolls inside the
            // box, so the buttons stay on screen. Because the padding comes after the scroll
            // modifier, it sits inside the scrolling content.
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 220.dp)
                    .background(hex(0xF7F7F7), RoundedCornerShape(10.dp))
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Txt(body, 15.sp, hex(0x444444), lineHeight = 23.sp)
            }

            // A forced update shows this notice and also removes the dismiss button in the button
            // row.
            if (info.force) {
                Spacer(Modifier.height(12.dp))
                Txt("本次为必要更新，升级后才能继续使用", 13.sp, hex(0xFA5151))
            }
            // 下载中：自定义确定性进度条 + 百分比
            if (upd.downloading) {
                Spacer(Modifier.height(18.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .background(hex(0xEEEEEE), RoundedCornerShape(3.dp))
                ) {
                    // The bar width is clamped to 2%–100% so a bit of green shows even at zero
                    // progress. For example, progress 0.5 fills half the track.
                    Box(
                        Modifier
                            .fillMaxWidth(upd.progress.coerceIn(0.02f, 1f))
                            .fillMaxHeight()
                            .background(hex(0x6CB96A), RoundedCornerShape(3.dp))
                    )
                }
                Spacer(Modifier.height(8.dp))
                // The label uses the unclamped progress, and `toInt` truncates, so 0.999 reads
                // "99%" and 0 reads "0%".
                Txt("正在下载 ${(upd.progress * 100).toInt()}%", 13.sp, hex(0x888888))
            }
            if (upd.needPermission) {
                Spacer(Modifier.height(12.dp))
                Txt("请在系统设置中允许「麻将计分投屏」安装应用，返回后将自动继续安装", 13.sp, hex(0xFF8A3D), lineHeight = 19.sp)
            }
            // A non-empty error has three effects: this message appears, the main button reads
            // "re-download", and the browser fallback link below is shown.
            if (upd.error.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Txt(upd.error, 13.sp, hex(0xFA5151))
            }

            Spacer(Modifier.height(20.dp))
            // 按钮行
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                if (!info.force) {
                    // Both buttons are disabled and faded while downloading, so neither dismiss
                    // nor a second start can fire mid-download.
                    Pressable({ upd.dismiss() }, Modifier.weight(1f), enabled = !upd.downloading) { pressed ->
                        Box(
                            Modifier.fillMaxWidth().height(48.dp)
                                .alpha(if (upd.downloading) 0.5f else 1f)
                                .background(if (pressed) hex(0xF2F2F2) else Color.White, RoundedCornerShape(10.dp))
                                .border(1.dp, hex(0xDDDDDD), RoundedCornerShape(10.dp)),
                            Alignment.Center
                        ) { Txt("稍后", 17.sp, hex(0x666666), weight = W600) }
                    }
                }
                Pressable({ upd.start() }, Modifier.weight(1f), enabled = !upd.downloading) { pressed ->
                    Box(
                        Modifier.fillMaxWidth().height(48.dp)
                            .alpha(if (upd.downloading) 0.6f else 1f)
                            .background(if (pressed) hex(0x5AA84F) else hex(0x6CB96A), RoundedCornerShape(10.dp)),
                        Alignment.Center
                    ) {
                        // Order decides the label: downloading beats ready, and ready beats an
                        // error. Whatever the label says, every tap calls `start()`, and the view
                        // model's state picks the action.
                        Txt(
                            when {
                                upd.downloading -> "下载中…"
                                upd.ready -> "立即安装"
                                upd.error.isNotEmpty() -> "重新下载"
                                else -> "立即更新"
                            }, 17.sp, Color.White, weight = W700
                        )
                    }
                }
            }
            // 更新失败兜底：打开落地页下载
            if (upd.error.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                // This link has no ripple. It opens the landing page so the user can download in a
                // browser when the in-app download fails.
                Txt("下载不了？去浏览器下载", 13.sp, hex(0x5AA84F),
                    Modifier.fillMaxWidth().noRippleClick { upd.openLanding() },
                    align = TextAlign.Center)
            }
        }
    }
}

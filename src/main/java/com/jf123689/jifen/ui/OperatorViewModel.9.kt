package com.jf123689.jifen.ui

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jf123689.jifen.data.OperatorSocket
import com.jf123689.jifen.data.jsStr
import com.jf123689.jifen.data.num
import com.jf123689.jifen.data.objects
import com.jf123689.jifen.data.orZero
import com.jf123689.jifen.data.pick
import com.jf123689.jifen.data.truthy
import com.jf123689.jifen.data.v
import java.net.URLEncoder
import kotlin.math.floor
import kotlin.math.min
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class OperatorViewModel(app: android.app.Application) : AndroidViewModel(app) {
    private val main = Handler(Looper.getMainLooper())

    private var ws: OperatorSocket? = null
    private var roomId = ""
    private var playerToken = ""
    // 快照请求代次：变化后，此前发出的请求结果作废。
    private var snapshotSession = 0
    @Volatile
    private var seatSorting = false
    @Volatile
    private var seatDragAllowed = false

    private var stopped = false           // 是否已停止自动运行
    private var visible = false           // 界面是否对用户可见

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    fun onForeground() {
        visible = true
        // 回前台：若仍持有房间，立即刷新一次快照 + 操作记录。若 WS 已断开再重连（仍保留房间）。
        if (playerToken.isNotEmpty() && !stopped) {
            fetchSnapshot()
            refreshLogFeed()
            // 若操作记录弹窗正打开着，回前台后也立即刷新一次。
            refreshLogModalIfOpen()
            val w = ws
            if (w == null || !w.isOpen) {
                // An existing socket is reconnected at once, keeping the room. A new one is
                // created only when none exists.
                if (w != null) w.reconnect(0) else connectWS()
            }
        }
    }
    fun onBackground() {
        visible = false
    }

    fun onFocus() {
        if (playerToken.isNotEmpty() && !stopped) {
            fetchSnapshot()
            refreshLogFeed()
        }
    }

    // 返回键委托：把返回键转成"关闭当前浮层"。
    // 按"最上层"优先逐层关闭：确认弹窗 → 筛选弹窗 → 积分面板 → 改名弹窗 → 语音弹窗 → 语音键盘 → 操作记录。
    // 返回 true 表示事件已被消费；没有打开的浮层时返回 false。
    fun onBack(): Boolean {
        when {
            confirm != null -> confirm = null
            logFilterOpen -> closeLogFilter()
            seatOpen -> closeSeats()
            renameOpen -> closeRename()
            voiceModalOpen -> closeVoiceModal()
            kbdOpen -> closeKbd()
            logOpen -> closeLog()
            else -> return false
        }
        return true
    }

    // ── 积分面板 ────────────────────────────
    // 积分面板加载网页版 spectator 页面的座位预览。
    fun spectatorSeatUrl(): String =
        "https://jifen.example/spectator/${enc(roomId)}?ui=0&seatPreview=1"

    fun openSeats() {
        if (stopped || playerToken.isEmpty()) return
        closeKbd()   // 打开积分面板前先收起键盘
        seatErr = ""
        seatLoading = true
        seatUrl = spectatorSeatUrl()
        seatReloadTick = seatReloadTick + 1
        seatOpen = true
        updateSeatDragAllowed()
    }

    fun closeSeats() {
        seatOpen = false
        seatUrl = ""
    }

    private fun updateSeatDragAllowed() {
        seatDragAllowed = !stopped && seatOpen && !seatSorting && !expired
    }

    fun canStartSeatDrag(): Boolean {
        // Recomputed on every drag start because stopped and expired can change while the panel
        // stays open.
        updateSeatDragAllowed()
        return seatDragAllowed
    }

    private fun sortableMemberIds(): MutableList<String> {
        // seats/变更里的成员项可能是 id 字符串，也可能是成员对象。
        fun idOfAny(v: Any?): String = when (v) {
            null, JSONObject.NULL -> ""
            is String, is Number -> v.jsStr()
            is JSONObject -> v.v("id")?.jsStr().orEmpty()
            else -> v.jsStr()
        }

        val room = roomInfo ?: JSONObject()
        val members = (room.pick("members") as? JSONArray)?.objects()?.filterNotNull().orEmpty().filter {
            !it.v("isBoard").truthy() && !it.v("watching").truthy() && !it.v("isWatcher").truthy()
        }
        // The first four entries are the fixed seats and stay "" when unfilled; unseated members
        // are appended after them, so indices 0 to 3 always mean seats 1 to 4.
        val out = MutableList(4) { "" }
        val placed = HashSet<String>()
        (room.pick("slotMembers") as? JSONArray)?.let { arr ->
            for (i in 0 until min(4, arr.length())) {
                val id = idOfAny(arr.opt(i))
                if (id.isNotEmpty()) {
                    out[i] = id
                    placed.add(id)
                }
            }
        }
        members.forEach { m ->
            val id = idOfAny(m)
            val pos = m.v("posIdx").num().orZero()
            // Only whole posIdx values from 1 to 4 are used, so 2.0 goes to index 1 and 2.5 or 0
            // are ignored. slotMembers entries placed earlier take priority and are never moved.
            if (!placed.contains(id) && pos >= 1.0 && pos <= 4.0 && pos == floor(pos)) {
                val idx = pos.toInt() - 1
                if (out[idx].isEmpty()) {
                    out[idx] = id
                    placed.add(id)
                }
            }
        }
        // Any member not placed by either rule is appended after the seats, in members order. This
        // keeps each member in the list exactly once.
        members.mapNotNull { m ->
            idOfAny(m).let { id -> if (id.isNotEmpty() && !placed.contains(id)) id else null }
        }.forEach { out.add(it) }
        return out
    }

    fun saveMemberSwap(fromId: String, toId: String) {
        if (seatSorting || stopped || !seatOpen || expired || playerToken.isEmpty() || fromId == toId) return
        val order = sortableMemberIds()
        val fromIdx = order.indexOf(fromId)
        val toIdx = order.indexOf(toId)
        if (fromIdx < 0 || toIdx < 0) {
            toast("位置数据已更新，请重试", ToastKind.ERR)
            fetchSnapshot()
            return
        }
        // Swaps the two entries in place. An empty seat keeps its "" so the other entries do not
        // shift.
        order[fromIdx] = order[toIdx].also { order[toIdx] = order[fromIdx] }
        seatSorting = true
        updateSeatDragAllowed()
        seatErr = ""
        seatTip = "正在保存位置并同步…"
        val session = snapshotSession
        viewModelScope.launch {
            try {
                guarded {
                    // The whole order is sent joined by "|", with empty seats as empty fields:
                    // ["a","","b","c"] becomes "a||b|c".
                    GameApi.r(playerToken, "member_sort", "content" to order.joinToString("|"), "roomId" to roomId)
                }.let { res ->
                    if (session != snapshotSession) return@launch
                    res.onSuccess { d ->
                        if (d?.ok == true) {
                            toast("位置已更新", ToastKind.OK)
                        } else {
                            if (handleAuthErr(d)) return@launch
                            seatErr = d?.msg ?: "位置保存失败"
                            toast(seatErr, ToastKind.ERR)
                        }
                    }.onFailure {
                        seatErr = "网络异常，位置保存失败"
                        toast(seatErr, ToastKind.ERR)
                    }
                }
                // Refetches after success, server rejection or network failure alike, so the seats
                // shown match the server.
                fetchSnapshot()
            } finally {
                // The sorting flag and tip are reset only by the session that set them.
                if (session == snapshotSession) {
                    seatSorting = false
                    updateSeatDragAllowed()
                    seatTip = "按住投屏中的任意玩家卡片拖到目标卡片，松手自动保存。"
                }
            }
        }
    }

    override fun onCleared() {
        // Drops pending main-thread callbacks so none run after the ViewModel is cleared.
        main.removeCallbacksAndMessages(null)
        ws?.close()
        releasePlayer()
    }

    companion object

    private class SnapshotRequest(val session: Int, val token: String, val roomId: String) {
        var dirty = false
    }
}

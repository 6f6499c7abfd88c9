package com.jf123689.jifen.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jf123689.jifen.data.ApiRes
import com.jf123689.jifen.data.fmt
import com.jf123689.jifen.data.jsStr
import com.jf123689.jifen.data.num
import com.jf123689.jifen.data.objects
import com.jf123689.jifen.data.pick
import com.jf123689.jifen.data.truthy
import com.jf123689.jifen.data.v
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class OperatorViewModel(application: Application) : AndroidViewModel(application) {
    // ---- 房间/会话 ----
    private var playerToken: String = ""
    private var me: JSONObject? = null
    private var membersById: Map<String, JSONObject> = emptyMap()
    private var scorePresets: List<Double> = emptyList()
    private var boardScorePresets: List<Double> = emptyList()
    private var boardOn: Boolean = false
    private var stopped: Boolean = false
    // ---- 加分操作并发与鉴权门 ----
    private var submitting: Boolean = false
    // ---- 记录弹窗 ----
    private var logPage: Int = 0
    private var logLoading: Boolean = false
    private var logScoreLow: String = ""
    private var logScoreHigh: String = ""
    private var logHasMore: Boolean = false

    fun openPlayerKbd(targetId: String) {
        if (stopped || playerToken.isEmpty()) return
        // 操作员不能给自己加分
        if (me != null && targetId == meKey()) {
            showAwardTip("不能给自己加分", anchorSelf = true); return
        }
        val m = membersById[targetId] ?: return
        // id "0" 只在 boardOn 时可打开
        if (targetId == "0" && !boardOn) return
        openKbd(m)
    }

    private fun openKbd(m: JSONObject) {
        val rawName = v(m, "name")
        val name = (if (truthy(rawName)) jsStr(rawName) else "").ifEmpty { "?" }
        val t = KbdTarget(v(m, "id"), idOf(m), name, truthy(v(m, "isBoard")))
        kbdTarget = t
        kbdBuf = ""
        kbdPresets = if (t.isBoard) boardScorePresets else scorePresets
        kbdOpen = true
    }

    fun closeKbd() { kbdOpen = false }

    fun kbdChip(v: Double) {
        // Only positive preset values can fill the buffer.
        if (v <= 0) return
        kbdBuf = fmt(v)
    }

    fun kbdDel() {
        kbdBuf = kbdBuf.dropLast(1)
    }

    fun kbdKey(v: String) {
        val nv = kbdBuf + v
        // The buffer holds at most 5 characters. A sixth key press is ignored.
        if (nv.length > 5) return
        // A leading zero is rejected, so typed input never starts with "0".
        if (kbdBuf.isEmpty() && v == "0") return
        kbdBuf = nv
    }

    fun kbdConfirm() {
        val v = num(kbdBuf)
        if (v.isNaN() || v <= 0) { toast("请输入分数", ToastKind.ERR); return }
        val t = kbdTarget
        // A missing target just closes the keyboard without submitting.
        if (t == null) { closeKbd(); return }
        submitScore(t, v)
        closeKbd()
    }

    // ---- 提交加分：在途锁 + 鉴权门 + 玩家上限提示 ----
    private fun submitScore(t: KbdTarget, score: Double) {
        // In-flight lock so a second confirm is ignored until this request settles. The finally
        // block always clears it, including after network failure, auth errors and early returns.
        if (submitting) return
        if (expired) { handleAuthExpired("房间授权已到期，无法给分"); return }
        val quota = myQuotaLeft()
        // A null quota means no known limit, so only a known quota of zero or less blocks the
        // submit.
        if (quota != null && quota <= 0) {
            toast("已达分数上限，请联系房主提高上限", ToastKind.ERR); return
        }
        submitting = true
        viewModelScope.launch {
            try {
                val r = guarded { submitRequest(t, score) }
                if (r.isFailure) {
                    toast("网络异常，请重试", ToastKind.ERR)
                    return@launch
                }
                val res = r.getOrNull()
                if (res != null && res.ok) {
                    val rawName = membersById[t.id]?.let { v(it, "name") }
                    // The name in the tip is cut to its first 5 characters.
                    val name = (if (truthy(rawName)) jsStr(rawName) else "").ifEmpty { "?" }.let { if (it.length > 5) it.substring(0, 5) else it }
                    val dObj = res.dataObj
                    val rawActual = dObj?.let { v(it, "actualScore") }
                    // The server may credit less than requested. Without actualScore in the data,
                    // the requested score is assumed.
                    val actual = if (dObj != null && rawActual != null) num(rawActual) else score
                    // With 10 requested and an actualScore of 6, the tip becomes "已达上限，已给 name 6
                    // 分".
                    val partial = actual < score
                    val tip = (if (partial) "已达上限，" else "") + "已给 $name ${fmt(actual)} 分"
                    showAwardTip(tip, anchorSelf = false)
                    fetchSnapshot()   // 立即拉新
                    refreshLogFeed()
                    return@launch
                }
                // Auth failures are handled by handleAuthErr and suppress the generic error toast.
                if (handleAuthErr(res)) return@launch
                toast(res?.msg ?: "加分失败", ToastKind.ERR)
            } finally {
                submitting = false
            }
        }
    }

    // ---- 改名 ----
    fun openRename() {
        renameText = me?.let { v(it, "name") }?.let { jsStr(it) } ?: ""
        renameErr = ""
        renameOpen = true
    }

    fun closeRename() { renameOpen = false }

    fun submitRename() {
        if (renameSaving) return
        val name = renameText.trim()
        if (name.isEmpty()) { renameErr = "昵称不能为空"; return }
        // The length is counted in UTF-16 chars via String.length.
        if (name.length > 12) { renameErr = "昵称最多 12 个字符"; return }
        if (!Regex("^[A-Za-z0-9一-龥_\\-· ]+$").matches(name)) {
            renameErr = "只能输入中文、字母、数字、_-·空格"; return
        }
        // An unchanged name closes the dialog without a request.
        if (name == me?.let { v(it, "name") }?.let { jsStr(it) }) { closeRename(); return }
        // 与 submitScore 同一授权门
        if (expired) { renameErr = "房间授权已到期，无法改名"; return }
        renameErr = ""
        renameSaving = true
        viewModelScope.launch {
            try {
                val r = guarded { renameRequest(name) }
                if (r.isFailure) {
                    renameErr = "网络异常，请重试"
                    return@launch
                }
                val res = r.getOrNull()
                if (res != null && res.ok) {
                    // The local copy is updated before saveSession so the stored session carries
                    // the new name.
                    me?.put("name", name)
                    saveSession()
                    closeRename()
                    roomInfo?.let { renderFixedRoom(it) }
                    toast("昵称已更新", ToastKind.OK)
                    return@launch
                }
                if (handleAuthErr(res)) return@launch
                renameErr = res?.msg ?: "改名失败"
            } finally {
                renameSaving = false
            }
        }
    }

    // ---- 记录弹窗 ----
    fun openLog() {
        logOpen = true
        renderLogChips()
        loadLogList(refresh = true)
    }

    fun closeLog() {
        logOpen = false
        logFilterOpen = false
    }

    // 弹窗开着、未在加载且仍在第一页时，静默全量刷新
    private fun refreshLogModalIfOpen() {
        // Only reload on the first page, so a list the user has paged through is not reset under
        // them.
        if (!logOpen || logLoading || logPage != 1) return
        loadLogList(refresh = true)
    }

    fun toggleMyOnly() {
        logMyOnly = !logMyOnly
        loadLogList(refresh = true)
    }

    fun logNearBottom() {
        // The page is bumped before loading. logLoading keeps repeated scroll events from
        // requesting the same page twice.
        if (!logLoading && logHasMore) { logPage++; loadLogList(false) }
    }

    fun logLoadMoreTap() {
        if (!logLoading && logHasMore) { logPage++; loadLogList(false) }
    }

    // 过滤抽屉：打开时把已生效的值复制进输入缓冲
    fun openLogFilter() {
        logLowInput = logScoreLow
        logHighInput = logScoreHigh
        logFilterOpen = true
    }

    fun closeLogFilter() { logFilterOpen = false }

    // 来源候选：当前成员里非系统板 → （id, 名字）。id 驱动过滤，名字只展示
    fun filterMembers(): List<Pair<String, String>> {
        val array = roomInfo?.let { pick(it, "members") } as? JSONArray ?: return emptyList()
        // Entries without an id and board entries are excluded from the source choices.
        return objects(array).filterNotNull().filter { v(it, "id") != null && !truthy(v(it, "isBoard")) }
            .map { (idOf(it) to (v(it, "name").let { s -> if (truthy(s)) jsStr(s) else "#" + idOf(it) })) }
    }

    fun resetLogFilter() {
        logFromId = ""
        logTargetId = ""
        logScoreLow = ""
        logScoreHigh = ""
        logLowInput = ""
        logHighInput = ""
    }

}

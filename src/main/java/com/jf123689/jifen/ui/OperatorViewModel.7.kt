package com.jf123689.jifen.ui

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jf123689.jifen.data.Api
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

class OperatorViewModel(app: Application) : AndroidViewModel(app) {

    // ── async 序号闸 ─────────────────────────────────────────────────
    private var logSeq = 0
    private var logLoading = false
    private var logRefreshFailed = false
    private var snapshotSession = 0
    private var stopped = false

    internal var roomId: String = ""
    internal var playerToken: String = ""

    private val reverting: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    // ── 明细分页 query ───────────────────────────────────────────────
    private var logPage = 1
    private var logCursor = ""
    private var logScoreLow = ""
    private var logScoreHigh = ""
    private var logHasMore = false

    private var me: JSONObject? = null

    // ── 应用明细过滤（分数区间上下限颠倒时互换）─────────────────────
    fun applyLogFilter() {
        val lowIn = logLowInput.trim()
        val highIn = logHighInput.trim()
        var lo = lowIn
        var hi = highIn
        if (lo.isNotEmpty() && hi.isNotEmpty()) {
            val a = num(lo)
            val b = num(hi)
            // Swap only when both bounds parse as numbers, e.g. 50 and 10 become 10|50;
            // non-numeric input is passed through unchanged.
            if (!a.isNaN() && !b.isNaN() && a > b) {
                val t = lo; lo = hi; hi = t
            }
        }
        logScoreLow = lo
        logScoreHigh = hi
        closeLogFilter()
        renderLogChips()
        loadLogList(fromTop = true)
    }

    // ── 渲染 chip ────────────────────────────────────────────────────
    private fun renderLogChips() {
        logFilterActive = logFromId.isNotEmpty() || logTargetId.isNotEmpty() ||
            logScoreLow.isNotEmpty() || logScoreHigh.isNotEmpty()
    }

    // ── 明细查询参数 ─────────────────────────────────────────────────
    private fun buildLogQuery(): List<Pair<String, String>> {
        val q = mutableListOf<Pair<String, String>>()
        q += "roomId" to roomId
        q += "page" to logPage.toString()
        q += "pageSize" to "30"
        q += "order" to "DESC"
        if (logCursor.isNotEmpty()) q += "cursor" to logCursor
        if (logFromId.isNotEmpty()) q += "fromId" to logFromId
        if (logTargetId.isNotEmpty()) q += "targetId" to logTargetId
        if (logScoreLow.isNotEmpty() && logScoreHigh.isNotEmpty()) {
            q += "score" to "$logScoreLow|$logScoreHigh"
        } else if (logScoreLow.isNotEmpty()) {
            q += "score" to "$logScoreLow|999999"
        } else if (logScoreHigh.isNotEmpty()) {
            q += "score" to "0|$logScoreHigh"
        }
        val myId = me?.let { v(it, "id") }
        if (logMyOnly && truthy(myId)) {
            q += "involveUid" to jsStr(myId)
        }
        return q
    }

    private fun logKey(r: JSONObject): String {
        val id = v(r, "id")
        // Fall back to recordId when id is missing or an empty string.
        val key = if (id == null || jsStr(id) == "") v(r, "recordId") else id
        return key?.let { jsStr(it) } ?: ""
    }

    // 过期响应（序号 / 会话 / token 已变）直接丢弃
    private fun loadLogList(fromTop: Boolean) {
        if (stopped) return
        if (playerToken.isEmpty()) return
        // Load-more is ignored while loading, but a from-top refresh always proceeds and
        // supersedes the older request through logSeq.
        if (logLoading && !fromTop) return
        // After a failed refresh the list is stale, so the next load of any kind restarts from
        // page 1 with no cursor.
        val autoTop = fromTop || logRefreshFailed
        if (autoTop) {
            logPage = 1
            logCursor = ""
        }
        if (logList.isEmpty()) logEmptyText = "加载中…"
        logLoading = true
        val mySeq = ++logSeq
        val myPage = logPage
        val mySession = snapshotSession
        val myToken = playerToken
        val query = buildLogQuery()
        viewModelScope.launch {
            try {
                val result = guarded { Api.queryLogs(query, myToken) }
                // Drop the response if the VM stopped, a newer request started, the snapshot
                // session changed or the token changed since launch, so stale pages never
                // overwrite current state.
                if (stopped || mySeq != logSeq || mySession != snapshotSession || myToken != playerToken) return@launch
                if (result.isFailure) {
                    val msg = "网络异常，请重试"
                    // A failed refresh keeps "more" visible as a retry entry; a failed later page
                    // steps logPage back to myPage - 1, floored at 1 (page 3 fails, page becomes
                    // 2).
                    if (autoTop) { logRefreshFailed = true; logHasMore = true; logMoreShow = true; logNomoreShow = false } else logPage = maxOf(1, myPage - 1)
                    if (logList.isEmpty()) logEmptyText = msg else toast(msg, ToastKind.ERR)
                    return@launch
                }
                val r = result.getOrNull()
                if (r != null && r.ok) {
                    if (!isLogData(r.data)) {
                        val msg = "明细数据异常，请重试"
                        if (autoTop) { logRefreshFailed = true; logHasMore = true; logMoreShow = true; logNomoreShow = false } else logPage = maxOf(1, myPage - 1)
                        if (logList.isEmpty()) logEmptyText = msg else toast(msg, ToastKind.ERR)
                        return@launch
                    }
                    val data = r.dataObj!!
                    val newList = objects(v(data, "list") as JSONArray).filterNotNull()
                    val t = num(v(data, "total"))
                    logTotal = fmt(t)
                    // An empty page ends paging even if the server says hasMore, so an empty reply
                    // cannot trigger endless loads.
                    logHasMore = truthy(v(data, "hasMore")) && newList.isNotEmpty()
                    logCursor = v(data, "nextCursor").let { if (truthy(it)) jsStr(it) else "" }
                    if (autoTop) {
                        logList = newList
                        logRefreshFailed = false
                    } else {
                        // 按 logKey 去重后拼接
                        val seen = HashSet<String>()
                        for (x in logList) { val k = logKey(x); if (k.isNotEmpty()) seen.add(k) }
                        // seen.add is false for keys already listed, so duplicates across pages
                        // are dropped; records with an empty key are always kept.
                        val app = newList.filter { val k = logKey(it); k.isEmpty() || seen.add(k) }
                        logList = logList + app
                    }
                    if (logList.isEmpty()) logEmptyText = "暂无明细"
                    logMoreShow = logHasMore && logList.isNotEmpty()
                    logNomoreShow = !logHasMore && logList.isNotEmpty()
                    return@launch
                }
                // Stop here only when auth handling stopped the VM or cleared the token; otherwise
                // the message is still shown.
                if (handleAuthErr(r) && (stopped || playerToken.isEmpty())) return@launch
                val msg = r?.msg ?: "加载失败，请重试"
                if (autoTop) { logRefreshFailed = true; logHasMore = true; logMoreShow = true; logNomoreShow = false } else logPage = maxOf(1, myPage - 1)
                if (logList.isEmpty()) logEmptyText = msg else toast(msg, ToastKind.ERR)
            } finally {
                // Only the latest request clears the flag; an older request finishing must not
                // unblock load-more while a newer one is still in flight.
                if (mySeq == logSeq) logLoading = false
            }
        }
    }

    // ── meIdOrNull（null-safe 取 me.id）─────────────────────────────
    fun meIdOrNull(): String? {
        val m = me ?: return null
        val id = v(m, "id") ?: return null
        return jsStr(id)
    }

    // ── roomInfo 房主判定 ────────────────────────────────────────────
    fun iAmHost(): Boolean {
        val rm = roomInfo ?: return false
        // ownerId is preferred; hostUid is used only when ownerId is absent.
        val hostUid = pick(rm, "ownerId") ?: pick(rm, "hostUid") ?: return false
        val myId = me?.let { v(it, "id") } ?: return false
        return jsStr(hostUid) == jsStr(myId)
    }

    // ── 明细：退回一条计分（先确认）─────────────────────────────────
    fun requestRevert(logId: String) {
        if (logId.isEmpty()) return
        confirm = ConfirmReq("确认退回这条计分？") {
            // The entry is marked as reverting only after the user confirms.
            reverting[logId] = true
            revertScore(logId)
        }
    }
}

package com.jf123689.jifen.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jf123689.jifen.data.Api
import com.jf123689.jifen.data.OperatorSocket
import com.jf123689.jifen.data.Store
import com.jf123689.jifen.data.jsStr
import com.jf123689.jifen.data.num
import com.jf123689.jifen.data.pick
import com.jf123689.jifen.data.v
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class OperatorViewModel(app: Application, private val store: Store) : AndroidViewModel(app) {

    companion object

    private class SnapshotRequest(val session: Int, val token: String, val roomId: String) {
        var dirty = false
    }

    private var snapshotGeneration = 0
    private var snapshotRequest: SnapshotRequest? = null
    private var snapshotSession = 0
    private var stopped = false
    private var ws: OperatorSocket? = null
    private var wsEverOpened = false
    private var roomId = ""
    private var playerToken = ""
    private var voiceVer = ""
    private var me = JSONObject()

    // 执行 block，取消异常照常抛出，其余异常包装为失败结果
    private suspend fun <T> guarded(block: suspend () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }

    fun doLogin() {
        if (loginBusy) return
        loginErr = ""
        val rid = parseRoomInput(loginRoom)
        // Check for blank input first so it gets its own message instead of the format error.
        if (loginRoom.trim().isEmpty()) {
            loginErr = "请输入房间号"
            return
        }
        if (rid == null) {
            loginErr = "房间号为 8 位数字"
            return
        }
        val loginId = loginAccount.trim()
        if (loginId.isEmpty()) {
            loginErr = "请输入登录账号"
            return
        }
        if (!Regex("^[A-Za-z0-9]{4,16}$").matches(loginId)) {
            loginErr = "登录账号为 4-16 位英文字母或数字"
            return
        }
        // Store the normalized number, so a pasted link is replaced by just its eight digits.
        loginRoom = rid
        loginBusy = true
        viewModelScope.launch {
            try {
                val r = guarded { Api.login(rid, loginId) }
                if (r.isFailure) {
                    loginErr = "网络异常，请稍后重试"
                    return@launch
                }
                val res = r.getOrNull()
                val d = res?.dataObj
                val token = d?.v("playerToken")?.jsStr() ?: ""
                var isExpired = false
                if (res == null || !res.ok || token.isEmpty()) {
                    // 授权到期但仍签发了令牌时允许进入（只读）
                    if (res?.code == 4403 && token.isNotEmpty()) {
                        isExpired = true
                    } else {
                        loginErr = when (res?.code) {
                            4403 -> "房间授权已到期，后端未签发登录令牌；请联系房主续期"
                            4404 -> "房间不存在或已结束"
                            429 -> "登录过于频繁，稍后重试"
                            else -> res?.msg ?: "登录失败，请检查登录账号"
                        }
                        return@launch
                    }
                }
                // d is non-null here because token could only be non-empty if it was read from d.
                if (d!!.v("isPanelExpired") == true) isExpired = true
                // The expired flag carries over only when logging back into the same room.
                if (roomId != rid) expired = false
                if (isExpired) expired = true
                roomId = rid
                store.lastRoomId = rid
                store.lastLoginId = loginId
                loadVoicePrefs()
                playerToken = token
                val member = d.v("member") as? JSONObject
                // Parse a new object from the text so later edits to me never touch the response.
                me = if (member != null) JSONObject(member.toString())
                else JSONObject().put("id", "").put("name", "")
                saveSession()
                enterMain()
            } finally {
                loginBusy = false
            }
        }
    }

    // 支持纯房间号，或含 roomId/xxx、?roomId=xxx 等形式的链接
    private fun parseRoomInput(raw: String): String? {
        val s = raw.trim()
        if (Regex("^[1-9][0-9]{7}$").matches(s)) return s
        Regex("roomId/([1-9][0-9]{7})").find(s)?.let { return it.groupValues[1] }
        Regex("[?&](?:roomId|roomid|roomID|rid)=([1-9][0-9]{7})").find(s)?.let { return it.groupValues[1] }
        return null
    }

    private fun loadVoicePrefs() {
        val (enabled, ver) = store.loadVoice(roomId)
        voiceEnabled = enabled ?: false
        voiceVer = ver ?: ""
    }

    fun doLogout() {
        confirm = ConfirmReq("确定退出登录？") {
            // Blocks fetchSnapshot until the login screen is shown 300 ms later.
            stopped = true
            ws?.close()
            ws = null
            clearSession()
            toast("已退出登录", ToastKind.OK)
            setTimeout(300L) {
                stopped = false
                showLogin()
            }
        }
    }

    private fun enterMain() {
        // Bumping the session and dropping the pending request makes any in-flight snapshot stale,
        // so its result is ignored and a fresh fetch can start at once.
        snapshotSession++
        snapshotRequest = null
        resetScoreFloats()
        stopped = false
        wsEverOpened = false
        abKick()
        screen = Screen.ROOM
        setConn("连接中…")
        fetchSnapshot()
        refreshLogFeed()
        connectWS()
    }

    fun fetchSnapshot() {
        if (stopped) return
        if (roomId.isEmpty()) return
        if (playerToken.isEmpty()) return
        snapshotGeneration++
        // 已有请求在途时只标脏，由其结束后重拉
        snapshotRequest?.let {
            it.dirty = true
            return
        }
        val request = SnapshotRequest(snapshotSession, playerToken, roomId)
        snapshotRequest = request

        fun isCurrent(request: SnapshotRequest): Boolean =
            !stopped && snapshotRequest === request && request.session == snapshotSession &&
                request.token == playerToken && request.roomId == roomId

        viewModelScope.launch {
            try {
                do {
                    request.dirty = false
                    val res = guarded { Api.snapshot(request.roomId, request.token) }.getOrNull()
                    // Drop the result if logout, re-entry or a new token or room happened while
                    // the request was in flight.
                    if (!isCurrent(request)) return@launch
                    val data = res?.dataObj
                    if (res?.ok == true && isRoomSnapshot(data)) applySnapshot(data as JSONObject)
                } while (request.dirty && isCurrent(request))
            } finally {
                // Clear only our own slot; enterMain may already have replaced or nulled it for a
                // newer session.
                if (snapshotRequest === request) snapshotRequest = null
            }
        }
    }

    // 校验快照结构：列表字段须为对象数组，slotMembers 允许空位
    private fun isRoomSnapshot(data: Any?): Boolean {
        if (data !is JSONObject) return false
        val info = data.v("roomInfo")
        if (info != null && info !is JSONObject) return false
        // At least one of members or activePlayers must be an array.
        if (data.pick("members") !is JSONArray && data.pick("activePlayers") !is JSONArray) return false
        // The same list rules apply to the top level and to roomInfo when present.
        return listOf(data, info as JSONObject?).all { obj ->
            obj == null || listOf("members", "activePlayers", "slotMembers", "voiceList", "templateBgs").all { key ->
                if (!obj.has(key)) return@all true
                val arr = obj.opt(key) as? JSONArray ?: return@all false
                (0 until arr.length()).all { i ->
                    val item = arr.opt(i)
                    (key == "slotMembers" && (item == null || item == JSONObject.NULL)) || item is JSONObject
                }
            }
        }
    }

    // 过滤非有限、非正数及重复的预设值
    private fun cleanPresets(raw: JSONArray): List<Double> {
        val list = ArrayList<Double>()
        for (i in 0 until raw.length()) {
            var o: Any? = raw.opt(i)
            // Treat JSON null as a missing value before converting.
            if (o == JSONObject.NULL) o = null
            val num = o.num()
            // Order is kept and the first copy wins, e.g. [5, 5, 0, 2] gives [5.0, 2.0].
            if (!num.isNaN() && !num.isInfinite() && num > 0.0 && !list.contains(num)) {
                list.add(num)
            }
        }
        return list
    }
}

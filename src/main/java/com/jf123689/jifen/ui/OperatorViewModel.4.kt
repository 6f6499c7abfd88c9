package com.jf123689.jifen.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.jf123689.jifen.data.fmt
import com.jf123689.jifen.data.jsStr
import com.jf123689.jifen.data.mergeObjects
import com.jf123689.jifen.data.num
import com.jf123689.jifen.data.objects
import com.jf123689.jifen.data.orZero
import com.jf123689.jifen.data.pick
import com.jf123689.jifen.data.truthy
import com.jf123689.jifen.data.v
import org.json.JSONArray
import org.json.JSONObject

class OperatorViewModel(app: Application) : AndroidViewModel(app) {
    private var me: JSONObject? = null
    private var stopped = false
    private var membersById: Map<String, JSONObject> = emptyMap()
    /** 本房间是否开启房间圈积分 */
    private var quotaEnabled = false
    private var scorePresets: List<Double> = emptyList()
    private var boardScorePresets: List<Double> = emptyList()
    private var boardOn = false
    private var boardScore = 0.0
    private var voiceVer: String? = null

    fun applyRoomState(raw: Any?) {
        // An invalid snapshot changes no state.
        if (!isRoomSnapshot(raw)) {
            setConn("快照数据异常，已保留当前画面", true)
            return
        }
        val data = raw as JSONObject
        setRoomInfo(data)
        applyAntiBan(data)
        abBump()
        if (data.pick("isPanelExpired") == true) {
            setExpired(true)
        }
        val members = data.pick("members") as? JSONArray
        val status = data.pick("status") ?: data.pick("roomStatus")
        val voices = data.pick("voiceList") as? JSONArray
        if (voices != null) {
            setVoiceList(voices.objects().filterNotNull().map { item ->
                val preview = item.v("previewUrl")?.let { jsStr(it) }?.takeIf { it.isNotEmpty() }
                Voice(jsStr(item.v("id")), jsStr(item.v("name")), preview)
            })
            // 当前所选语音不在新列表中时，改用列表第一个
            if (getVoiceList().isNotEmpty() && getVoiceList().none { it.id == voiceVer }) {
                voiceVer = getVoiceList()[0].id
                saveVoice()
            }
        }
        (data.pick("scorePresets") as? JSONArray)?.let { scorePresets = cleanPresets(it) }
        (data.pick("boardScorePresets") as? JSONArray)?.let { boardScorePresets = cleanPresets(it) }
        data.pick("boardOn")?.let { boardOn = it.truthy() }
        data.pick("boardScore")?.let { boardScore = orZero(it.num()) }
        // Unlike the presets, the quota flag falls back to false whenever scoreQuota is absent.
        quotaEnabled = (data.pick("scoreQuota") as? JSONObject)?.let { it.v("enabled").truthy() } ?: false
        val byId = LinkedHashMap<String, JSONObject>()
        members?.objects()?.forEach { m ->
            if (m != null && m.v("id") != null) byId[idOf(m)] = m
        }
        // When the board is on, add a board entry with id "0" unless a member already uses that
        // id.
        if (boardOn && !byId.containsKey("0")) {
            byId["0"] = JSONObject().put("id", "0").put("name", "台板").put("sumPts", boardScore).put("isBoard", true)
        }
        membersById = byId
        val me = this.me
        if (me != null && members != null) {
            val mine = members.objects().firstOrNull { it != null && idOf(it) == meKey() }
            if (mine != null) {
                val name = mine.v("name")
                if (name.truthy()) me.put("name", jsStr(name))
                saveSession()
            }
        }
        // A missing status counts as still running. Any value other than 1 ends scoring.
        if (status != null && status.num() != 1.0) {
            setConn("本房间计分已结束", true)
            stopped = true
        } else {
            setConn("")
        }
        updateScoreFloats(data)
        renderFixedRoom(data)
        drainScoreFloatQueue()
    }

    private fun myQuotaLeft(): Double? {
        if (!quotaEnabled) return null
        if (me?.v("id") == null) return null
        val m = membersById[meKey()] ?: return null
        val q = m.v("quotaLeft") ?: return null
        val n = q.num()
        // NaN and both signed zeros all become 0.0. A member without quotaLeft returns null, which
        // hides the stat.
        return if (n.isNaN() || n == 0.0) 0.0 else n
    }

    private fun renderFixedRoom(data: JSONObject) {
        val myId = meKey()
        val members = (data.pick("members") as? JSONArray)?.objects() ?: emptyList()
        val slots = (data.pick("slotMembers") as? JSONArray)?.objects() ?: emptyList()
        // ── 位置：一次遍历同时建按 id 索引 + 记住各成员已知的 (posLabel, posIdx) ──
        val memBy = HashMap<String, JSONObject>()
        val posKnown = HashMap<String, Pos>()
        members.forEach {
            if (it != null && it.v("id") != null) {
                memBy[idOf(it)] = it
                renderFixedRoomRememberPosition(this, posKnown, it, -1)
            }
        }
        slots.forEachIndexed { i, it -> renderFixedRoomRememberPosition(this, posKnown, it, i) }

        val board = (data.pick("activePlayers") as? JSONArray)?.objects() ?: members
        val onBoard = board.filter { it != null && !it.v("isBoard").truthy() }
            .map { mergeObjects(memBy[idOf(it!!)], it) }
        // Remember positions again from the merged entries so that seats given by activePlayers
        // are counted too.
        onBoard.forEach { renderFixedRoomRememberPosition(this, posKnown, it, -1) }
        var boardPts = 0.0
        members.forEach { if (it != null && idOf(it) == myId) boardPts = it.v("boardPts").num() }
        val roomBoardScore = data.pick("boardScore").num()
        var rawName = data.pick("roomName")
        if (!rawName.truthy()) rawName = data.pick("name")
        val nm = (if (rawName.truthy()) jsStr(rawName) else "").trim().ifEmpty { "房间名称" }
        val four: Boolean
        val cells = mutableListOf<Card>()
        var board1: Card? = null
        val rest = onBoard.filter { idOf(it) != myId }
        val me = onBoard.firstOrNull { idOf(it) == myId }
        val rotations = mapOf(1 to 0, 2 to 270, 3 to 90, 4 to 180)

        // Nobody on the board is me, and there are at most four members, so each seat number maps
        // to a screen side directly.
        if (me == null && onBoard.isNotEmpty() && onBoard.size <= 4) {
            val wh = mapOf(1 to "top", 2 to "left", 3 to "right", 4 to "bottom")
            val whOrder = listOf("top", "left", "right", "bottom")
            val set = HashSet<String>()
            // 位置缺失或重复时：按出现顺序依次取上、左、右、下
            var fallback = ArrayList<String>()
            for (m in onBoard) {
                val w = wh[renderFixedRoomGetPosIdx(posKnown, this, m)]
                if (w == null || !set.add(w)) {
                    // A single missing or repeated seat discards every seat found so far, not just
                    // the bad one.
                    fallback = ArrayList(whOrder.take(onBoard.size))
                    break
                }
                fallback.add(w)
            }
            onBoard.forEachIndexed { i, m ->
                cells.add(renderFixedRoomCard(this, m, false, fallback[i]))
            }
            four = true
        } else if (rest.size > 3) {
            rest.forEach { cells.add(renderFixedRoomCard(this, it, false, null)) }
            if (me != null) board1 = renderFixedRoomCard(this, me, true, null)
            four = false
        } else {
            // 相对站位：按各座位相对自己座位的角度差定 top/left/right/self
            var ownIdx = renderFixedRoomGetPosIdx(posKnown, this, me)
            if (ownIdx == 0) {
                val self = orZero(this.me?.v("posIdx").num())
                // Take the seat from the saved session. Zero stays zero, and a non-integer gives
                // -1. Both have no rotation, so the fixed order is used.
                ownIdx = if (self == Math.floor(self) && self != 0.0) self.toInt() else if (self == 0.0) 0 else -1
            }
            val cellMembers = if (me != null) rest + me else rest
            val myRotation = rotations[ownIdx]

            val relative: List<String>? = if (myRotation == null) null else run {
                val out = ArrayList<String>()
                val seen = HashSet<String>()
                for (m in cellMembers) {
                    val rot = rotations[renderFixedRoomGetPosIdx(posKnown, this, m)] ?: return@run null
                    val where = when (((rot - myRotation + 180) % 360 + 360) % 360) {
                        0 -> "top"
                        90 -> "right"
                        270 -> "left"
                        else -> "self"
                    }
                    // If two members land in the same direction, the relative layout is dropped
                    // and the fixed order below is used instead.
                    if (!seen.add(where)) return@run null
                    out.add(where)
                }
                out
            }
            // The fixed order is top, left, right for the others, with self always last. This
            // makes whs[rest.size] the self slot.
            val whs = relative ?: (listOf("top", "left", "right").take(rest.size) + "self")
            rest.forEachIndexed { i, m -> cells.add(renderFixedRoomCard(this, m, false, whs[i])) }
            if (me != null) cells.add(renderFixedRoomCard(this, me, true, whs[rest.size]))
            four = true
        }
        val left = myQuotaLeft()
        val meMember = me ?: memBy[myId] ?: this.me

        val metaPath = renderFixedRoomGetPosLabel(posKnown, this, meMember)
        val nameRaw = meMember?.v("name")
        val meLabel = if (nameRaw.truthy()) jsStr(nameRaw) else ""
        val metaParts = buildList {
            if (metaPath.isNotEmpty()) add(metaPath); add(meLabel); add("在线")
        }
        val meta = metaParts.joinToString(" · ")
        val stats = buildList {
            if (boardOn) {
                add(Stat("已给台板", fmt(boardPts), false))
                add(Stat("台板总分", fmt(roomBoardScore), false))
            }
            left?.let { add(Stat("剩余可给", fmt(it), it <= 0.0)) }
        }
        val view = RoomView(nm, meta, four, cells, board1, boardOn, stats)
        setRoomView(view)
        // Earlier entries survive, and this snapshot's members overwrite them by id.
        val map = mutableMapOf<String, JSONObject>()
        membersById.forEach { (k, v) -> map[k] = v }
        members.forEach { m -> if (m != null && m.v("id") != null) map[idOf(m)] = m }
        if (boardOn && "0" !in map) map["0"] = JSONObject().put("id", "0").put("name", "台板").put("isBoard", true)
        membersById = map
    }

    // 记住成员的座位标签与座位号；无座位号时按 slot 顺序补上
    private fun renderFixedRoomRememberPosition(model: OperatorViewModel, map: HashMap<String, Pos>, m: JSONObject?, i: Int) {
        if (m == null || m.v("id") == null) return
        val id = model.idOf(m)
        val p = map.getOrPut(id) { Pos() }
        val labelRaw = m.v("posLabel")
        val label = if (labelRaw.truthy()) jsStr(labelRaw).trim() else ""
        val idx = orZero(m.v("posIdx").num())
        if (label.isNotEmpty()) p.posLabel = label
        when {
            // A fractional seat number in 1..4 marks the seat as unusable (-1). A slot index only
            // fills a seat that is still 0, so the first slot wins.
            idx in 1.0..4.0 -> p.posIdx = if (idx == Math.floor(idx)) idx.toInt() else -1
            p.posIdx == 0 && i in 0..3 -> p.posIdx = i + 1
        }
        map[id] = p
    }

    private fun renderFixedRoomGetPosIdx(map: HashMap<String, Pos>, model: OperatorViewModel, m: JSONObject?): Int {
        if (m == null) return 0
        val raw = orZero(m.v("posIdx").num())
        // A posIdx on the object itself overrides any remembered seat.
        if (raw in 1.0..4.0) return if (raw == Math.floor(raw)) raw.toInt() else -1
        return map[model.idOf(m)]?.posIdx ?: 0
    }
}

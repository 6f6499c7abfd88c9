// A stand-in for the maker's score server, for tests and local runs only: it serves the operator
// API, its WebSocket, the update feed with its file, voice clips and a bare spectator page on
// 127.0.0.1, working on in-memory rooms read from a JSON file (see stubs/rooms.json). Every room
// starts expired (unpaid); only a test's own call to setPaid can renew one.
package com.jf123689.stub

import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class ScoreServer(private val roomsJson: String) {
    constructor(file: File) : this(file.readText())

    private class Member(val id: String, var name: String, val loginId: String, var pts: Double, var boardPts: Double = 0.0)
    private class Rec(val id: Long, val from: String, val to: String, val score: Double, val at: Long, var revoked: Boolean = false)
    private class Sock(val roomId: String, val ws: WebSocket)
    private class Room(val id: String, val cfg: JSONObject) {
        var name: String = cfg.optString("roomName")
        val ownerId: String = cfg.optString("ownerId")
        var status = cfg.optInt("status", 1)
        val members = ArrayList<Member>()
        val seats = Array(4) { "" }
        var boardScore = cfg.optDouble("boardScore", 0.0)
        val recs = ArrayList<Rec>()
        var paid = false
        fun m(id: String?) = members.firstOrNull { it.id == id }
    }

    private val lock = Any()
    private val rooms = LinkedHashMap<String, Room>()
    private val tokens = HashMap<String, Pair<String, String>>() // token -> (roomId, memberId)
    private val socks = ArrayList<Sock>()
    private val hits = HashMap<String, ArrayDeque<Long>>()
    private val lastBodies = HashMap<String, JSONObject>()
    private var seq = 0L
    private var upd = JSONObject()
    private var shaWrong = false
    private val web = MockWebServer().also {
        it.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) { route(request) }
        }
    }

    init { reset() }

    fun start(port: Int = 0): ScoreServer = apply { web.start(InetAddress.getByName("127.0.0.1"), port) }
    fun shutdown() = web.shutdown()

    val baseUrl get() = "http://127.0.0.1:${web.port}"
    val wsBase get() = "ws://127.0.0.1:${web.port}"
    val voiceCdnBase get() = "$baseUrl/cdn"
    val spectatorBase get() = baseUrl
    val updateBase get() = "$baseUrl/update"

    /** The app's settings (ApiKt, BuildConfig) that point it here; they are read once, so set them first. */
    val properties get() = mapOf("jifen.baseUrl" to baseUrl, "jifen.wsBase" to wsBase, "jifen.voiceCdnBase" to voiceCdnBase,
        "jifen.spectatorBase" to spectatorBase, "jifen.updateBase" to updateBase)
    fun pointAppHere(): ScoreServer = apply { properties.forEach { (k, v) -> System.setProperty(k, v) } }

    // ---------- test hooks (no file, flag or URL reaches these) ----------

    /** Back to the file's state: rooms, no tokens, no records, every room unpaid; open sockets are closed. */
    fun reset(): Unit = synchronized(lock) {
        socks.forEach { it.ws.close(1001, "reset") }
        socks.clear(); rooms.clear(); tokens.clear(); hits.clear(); lastBodies.clear(); shaWrong = false
        val root = JSONObject(roomsJson)
        upd = root.optJSONObject("update") ?: JSONObject()
        val arr = root.optJSONArray("rooms") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val c = arr.getJSONObject(i)
            val r = Room(c.getString("roomId"), c)
            val ms = c.optJSONArray("members") ?: JSONArray()
            for (j in 0 until ms.length()) {
                val m = ms.getJSONObject(j)
                r.members += Member(m.getString("id"), m.optString("name"), m.optString("loginId"), m.optDouble("sumPts", 0.0))
                val seat = m.optInt("seat")
                if (seat in 1..4) r.seats[seat - 1] = m.getString("id")
            }
            rooms[r.id] = r
        }
    }

    /** Renews (or lets lapse) a room's paid authorization. Lapsing closes its sockets with 4403. */
    fun setPaid(roomId: String, paid: Boolean): Unit = synchronized(lock) {
        val r = rooms.getValue(roomId)
        r.paid = paid
        if (paid) changed(r) else socks.filter { it.roomId == roomId }.forEach { it.ws.close(4403, "room expired") }
    }

    /** Ends scoring: status 2, a "final" with the last snapshot, then a normal close. */
    fun endRoom(roomId: String): Unit = synchronized(lock) {
        val r = rooms.getValue(roomId)
        r.status = 2
        push(r, JSONObject().put("type", "final").put("payload", snapshot(r)))
        socks.filter { it.roomId == roomId }.forEach { it.ws.close(1000, "room ended") }
    }

    /** Records points given from one member to another ("0" = board) as teamScore would, without the paid check. */
    fun give(roomId: String, fromId: String, toId: String, score: Double): Unit = synchronized(lock) {
        val r = rooms.getValue(roomId)
        transfer(r, fromId, toId, score, 1.0)
        r.recs += Rec(++seq, fromId, toId, score, System.currentTimeMillis())
        changed(r)
    }

    /** The update feed offers this version from now on. */
    fun setUpdate(versionCode: Int, force: Boolean = false): Unit = synchronized(lock) {
        upd.put("versionCode", versionCode).put("force", force)
    }

    /** The feed states a wrong sha256 for the file (the file itself stays the same). */
    fun setUpdateShaWrong(wrong: Boolean): Unit = synchronized(lock) { shaWrong = wrong }

    /** The JSON body of the last POST to this path, e.g. "/api/public/operator/teamScore". */
    fun lastBody(path: String): JSONObject? = synchronized(lock) { lastBodies[path] }

    // ---------- routing ----------

    private fun route(q: RecordedRequest): MockResponse {
        val url = q.requestUrl ?: return MockResponse().setResponseCode(400)
        val path = url.encodedPath
        val qp = { k: String -> url.queryParameter(k) ?: "" }
        val body = if (q.method == "POST") (runCatching { JSONObject(q.body.readUtf8()) }.getOrNull() ?: JSONObject()) else JSONObject()
        if (q.method == "POST") lastBodies[path] = body
        return when {
            path == "/ws/public/operator" -> socket(qp("roomId"), qp("playerToken"))
            path.startsWith("/api/public/operator/") ->
                json(api(path.removePrefix("/api/public/operator/"), body, qp, q.getHeader("X-Player-Token")))
            path == "/update/latest.json" -> json(feed())
            path == "/update/" || path == "/update" ->
                html("<h3>麻将计分投屏 v${upd.optString("versionName")}</h3><a href=\"${apkUrl()}\">下载安装包</a>")
            path == "/update/jifen-${upd.optInt("versionCode")}.apk" ->
                body("application/vnd.android.package-archive", Buffer().write(apk()))
            path.startsWith("/cdn/") && path.endsWith(".mp3") -> body("audio/wav", Buffer().write(wav))
            path.startsWith("/spectator/") -> html(spectator(path.removePrefix("/spectator/")))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun body(type: String, b: Buffer) = MockResponse().setHeader("Content-Type", type).setBody(b)
    private fun json(o: JSONObject) = body("application/json; charset=utf-8", Buffer().writeUtf8(o.toString()))
    private fun html(s: String) = body("text/html; charset=utf-8", Buffer().writeUtf8("<!doctype html><meta charset=utf-8><meta name=viewport content=\"width=375\">$s"))
    private fun res(code: Int, msg: String) = JSONObject().put("code", code).put("msg", msg)
    private fun ok(data: Any) = res(200, "ok").put("data", data)

    // ---------- operator API ----------

    private fun api(op: String, b: JSONObject, qp: (String) -> String, header: String?): JSONObject {
        if (op == "login") return login(b.optString("roomId"), b.optString("loginId"))
        if (op !in listOf("snapshot", "log", "teamScore", "rename", "revertScore", "sortMembers")) return res(404, "未知接口")
        val byHeader = op == "snapshot" || op == "log" || op == "sortMembers"
        val roomId = if (op == "snapshot" || op == "log") qp("roomId") else b.optString("roomId")
        val token = if (byHeader) header else b.opt("playerToken") as? String
        val r = rooms[roomId] ?: return res(4404, "房间不存在或已结束")
        val me = tokens[token]?.takeIf { it.first == roomId }?.let { r.m(it.second) } ?: return res(4401, "登录已失效")
        if (op == "snapshot") return ok(snapshot(r))
        if (op == "log") return ok(log(r, qp))
        if (r.status != 1) return res(4404, "本房间计分已结束")
        if (!r.paid) return res(4403, "房间授权已到期，请联系房主续期")
        if (!allow("w:$token", 60, 10_000)) return res(429, "操作过于频繁，稍后重试")
        return when (op) {
            "teamScore" -> teamScore(r, me, b)
            "rename" -> rename(r, me, b.optString("name").trim())
            "revertScore" -> revert(r, me, b.optString("logId"))
            else -> sort(r, b.optJSONArray("memberIds"))
        }
    }

    private fun login(roomId: String, loginId: String): JSONObject {
        val r = rooms[roomId]?.takeIf { it.status == 1 } ?: return res(4404, "房间不存在或已结束")
        if (!allow("login:$roomId:$loginId", 30, 60_000)) return res(429, "登录过于频繁，稍后重试")
        val m = r.members.firstOrNull { it.loginId == loginId } ?: return res(400, "登录账号不存在")
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = r.id to m.id
        val d = JSONObject().put("playerToken", token).put("member", member(r, m)).put("isPanelExpired", !r.paid)
        // An expired room still issues a token, so the app can enter read-only.
        return if (r.paid) ok(d) else res(4403, "房间授权已到期，仅可查看").put("data", d)
    }

    private fun teamScore(r: Room, me: Member, b: JSONObject): JSONObject {
        val score = (b.opt("score") as? Number)?.toDouble() ?: return res(400, "分数格式错误")
        if (!(score > 0 && score <= 99999)) return res(400, "分数须为正数")
        val t = b.opt("targetId")
        val to = if (t == null || t == JSONObject.NULL) "0" else t.toString()
        if (to == me.id) return res(400, "不能给自己加分")
        if (to == "0" && !r.cfg.optBoolean("boardOn")) return res(400, "本房间未开启台板")
        if (to != "0" && r.m(to) == null) return res(400, "目标玩家不存在")
        val actual = quotaLeft(r, me)?.let { minOf(score, it) } ?: score
        if (actual <= 0) return res(400, "已达分数上限，请联系房主提高上限")
        transfer(r, me.id, to, actual, 1.0)
        val rec = Rec(++seq, me.id, to, actual, System.currentTimeMillis())
        r.recs += rec
        push(r, JSONObject().put("type", "scoreAlert")
            .put("payload", JSONObject().put("receiverId", to).put("senderId", me.id).put("score", n(actual))))
        changed(r)
        return ok(JSONObject().put("actualScore", n(actual)).put("logId", rec.id.toString()))
    }

    private fun rename(r: Room, me: Member, name: String): JSONObject {
        if (name.isEmpty()) return res(400, "昵称不能为空")
        if (name.length > 12) return res(400, "昵称最多 12 个字符")
        if (r.members.any { it !== me && it.name == name }) return res(400, "昵称已被占用")
        me.name = name
        changed(r)
        return ok(member(r, me))
    }

    private fun revert(r: Room, me: Member, logId: String): JSONObject {
        val rec = r.recs.firstOrNull { it.id.toString() == logId } ?: return res(400, "记录不存在")
        if (rec.revoked) return res(400, "该记录已退回")
        if (rec.from != me.id && r.ownerId != me.id) return res(400, "只能退回自己给出的分")
        transfer(r, rec.from, rec.to, rec.score, -1.0)
        rec.revoked = true
        changed(r)
        return ok(JSONObject().put("logId", logId))
    }

    // memberIds: the four seats first ("" = empty seat), then anyone unseated.
    private fun sort(r: Room, arr: JSONArray?): JSONObject {
        val ids = (0 until (arr?.length() ?: 0)).map { arr!!.optString(it) }
        val named = ids.filter { it.isNotEmpty() }
        if (arr == null || named.any { r.m(it) == null } || named.toSet().size != named.size) return res(400, "位置数据已变化，请刷新后重试")
        for (i in 0..3) r.seats[i] = ids.getOrElse(i) { "" }
        changed(r)
        return ok(JSONObject())
    }

    private fun transfer(r: Room, from: String, to: String, s: Double, sign: Double) {
        val f = r.m(from) ?: error("no member $from")
        f.pts -= s * sign
        if (to == "0") { r.boardScore += s * sign; f.boardPts += s * sign } else (r.m(to) ?: error("no member $to")).pts += s * sign
    }

    private fun quotaLeft(r: Room, m: Member): Double? {
        val q = r.cfg.optJSONObject("scoreQuota")?.takeIf { it.optBoolean("enabled") } ?: return null
        return maxOf(0.0, q.optDouble("limit", 0.0) - r.recs.filter { it.from == m.id && !it.revoked }.sumOf { it.score })
    }

    private fun allow(key: String, max: Int, ms: Long): Boolean {
        val now = System.currentTimeMillis()
        val q = hits.getOrPut(key) { ArrayDeque() }
        while (q.isNotEmpty() && now - q.first() > ms) q.removeFirst()
        if (q.size >= max) return false
        q.addLast(now)
        return true
    }

    // ---------- what the app reads ----------

    private fun n(d: Double): Any = if (d == Math.floor(d) && Math.abs(d) < 1e15) d.toLong() else d

    private fun member(r: Room, m: Member): JSONObject {
        val seat = r.seats.indexOf(m.id)
        val label = if (seat < 0) "" else r.cfg.optJSONArray("seatLabels")?.optString(seat) ?: listOf("东", "南", "西", "北")[seat]
        return JSONObject().put("id", m.id).put("name", m.name).put("sumPts", n(m.pts)).put("boardPts", n(m.boardPts))
            .put("posIdx", seat + 1).put("posLabel", label)
            .apply { quotaLeft(r, m)?.let { put("quotaLeft", n(it)) } }
    }

    private fun snapshot(r: Room): JSONObject {
        val voices = r.cfg.optJSONArray("voiceList") ?: JSONArray()
        val o = JSONObject().put("roomId", r.id).put("roomName", r.name).put("ownerId", r.ownerId).put("status", r.status)
            .put("members", JSONArray(r.members.map { member(r, it) }))
            .put("slotMembers", JSONArray(r.seats.map { id -> r.m(id)?.let { member(r, it) } ?: JSONObject.NULL }))
            .put("activePlayers", JSONArray(r.seats.mapNotNull { r.m(it) }.map { member(r, it) }))
            .put("boardOn", r.cfg.optBoolean("boardOn")).put("boardScore", n(r.boardScore))
            .put("isPanelExpired", !r.paid)
            .put("voiceList", JSONArray((0 until voices.length()).map { voices.getJSONObject(it) }.map {
                JSONObject().put("id", it.optString("id")).put("name", it.optString("name"))
                    .put("previewUrl", "$voiceCdnBase/${it.optString("id")}/preview.mp3")
            }))
        for (k in listOf("scorePresets", "boardScorePresets", "scoreQuota", "antiBan")) r.cfg.opt(k)?.let { o.put(k, it) }
        return o
    }

    private fun who(r: Room, id: String) = JSONObject().put("id", id).put("name", if (id == "0") "台板" else r.m(id)?.name ?: "?")

    // page/pageSize/order, or a cursor (the last id shown); filters fromId, targetId, score "lo|hi", involveUid.
    private fun log(r: Room, qp: (String) -> String): JSONObject {
        val size = qp("pageSize").toIntOrNull()?.coerceIn(1, 100) ?: 30
        val page = qp("page").toIntOrNull()?.coerceAtLeast(1) ?: 1
        val asc = qp("order").equals("ASC", true)
        val (lo, hi) = qp("score").split("|").let { it[0].toDoubleOrNull() to it.getOrNull(1)?.toDoubleOrNull() }
        val from = qp("fromId"); val to = qp("targetId"); val inv = qp("involveUid")
        val all = r.recs.filter {
            (from.isEmpty() || it.from == from) && (to.isEmpty() || it.to == to) &&
                (inv.isEmpty() || it.from == inv || it.to == inv) && (lo == null || it.score >= lo) && (hi == null || it.score <= hi)
        }.let { if (asc) it else it.reversed() }
        val cur = qp("cursor").toLongOrNull()
        val rest = if (cur != null) all.filter { if (asc) it.id > cur else it.id < cur } else all.drop((page - 1) * size)
        val list = rest.take(size)
        val more = rest.size > size
        val fmt = SimpleDateFormat("MM-dd HH:mm:ss")
        return JSONObject().put("total", all.size).put("hasMore", more).put("nextCursor", if (more) list.last().id.toString() else "")
            .put("list", JSONArray(list.map {
                JSONObject().put("id", it.id.toString()).put("sender", who(r, it.from)).put("receiver", who(r, it.to))
                    .put("score", n(it.score)).put("revoked", it.revoked).put("timeLabel", fmt.format(Date(it.at)))
            }))
    }

    // ---------- live socket ----------

    private fun changed(r: Room) = push(r, JSONObject().put("type", "update").put("roomId", r.id))
    private fun push(r: Room, msg: JSONObject) = socks.filter { it.roomId == r.id }.forEach { it.ws.send(msg.toString()) }

    private fun socket(roomId: String, token: String): MockResponse {
        val r = rooms[roomId]
        val code = when {
            r == null || r.status != 1 -> 4404
            tokens[token]?.first != roomId -> 4401
            else -> 0
        }
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(lock) {
                    if (code == 0) socks += Sock(roomId, webSocket)
                    else webSocket.close(code, mapOf(4404 to "room not found", 4401 to "token invalid")[code] ?: "room expired")
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val m = runCatching { JSONObject(text) }.getOrNull() ?: return
                synchronized(lock) { when (m.optString("type")) {
                    "ping" -> webSocket.send(JSONObject().put("type", "pong").put("t", m.opt("t")).toString())
                    "sync" -> rooms[roomId]?.let { webSocket.send(JSONObject().put("type", "snapshot").put("payload", snapshot(it)).toString()) }
                } }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); drop(webSocket) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
            private fun drop(ws: WebSocket) = synchronized(lock) { socks.removeAll { it.ws === ws }; Unit }
        })
    }

    // ---------- update feed, voice clips, spectator page ----------

    private fun apkUrl() = "$updateBase/jifen-${upd.optInt("versionCode")}.apk"

    // Stand-in bytes (not a real APK), fixed per versionCode.
    private fun apk() = ByteArray(128 * 1024).also { Random(upd.optLong("versionCode")).nextBytes(it); "PK\u0003\u0004".toByteArray().copyInto(it) }

    private fun feed(): JSONObject {
        val bytes = apk()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return JSONObject().put("versionCode", upd.optInt("versionCode")).put("versionName", upd.optString("versionName"))
            .put("changelog", upd.optString("changelog")).put("force", upd.optBoolean("force"))
            .put("url", apkUrl()).put("size", bytes.size).put("sha256", if (shaWrong) "0".repeat(64) else sha)
    }

    // 0.3 s of a 440 Hz tone as 8 kHz 8-bit WAV, served for every .mp3 under /cdn/.
    private val wav: ByteArray = ByteBuffer.allocate(44 + 2400).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()).putInt(36 + 2400).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(2400)
        for (i in 0 until 2400) put((128 + 60 * Math.sin(i * 2 * Math.PI * 440 / 8000)).toInt().toByte())
    }.array()

    // The page's DOM as SEAT_JS reads it: #liveShell .play-grid .lvtile-card [data-player].
    private fun spectator(roomId: String): String {
        val r = rooms[roomId] ?: return "<p>房间不存在</p>"
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        val cards = r.seats.joinToString("") { id ->
            val m = r.m(id)
            "<div class=lvtile-card style=\"border:1px solid #ccc;padding:24px\">" +
                (if (m == null) "空位" else "<span data-player=\"${esc(m.id)}\">${esc(m.name)} ${n(m.pts)}</span>") + "</div>"
        }
        return "<div id=liveShell><div class=play-grid style=\"display:grid;grid-template-columns:1fr 1fr;gap:12px\">$cards</div></div>"
    }

    companion object {
        /** Starts the stand-in from a rooms file (args[0], default stubs/rooms.json), on args[1] or a free port. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = ScoreServer(File(args.getOrElse(0) { "stubs/rooms.json" })).start(args.getOrNull(1)?.toInt() ?: 0)
            println("Stand-in score server on ${s.baseUrl}; point the app here with:")
            s.properties.forEach { (k, v) -> println("  -D$k=$v") }
            synchronized(s.lock) { s.rooms.values.forEach { r -> println("room ${r.id} ${r.name}: " + r.members.joinToString { "${it.name}=${it.loginId}" }) } }
            Thread.currentThread().join()
        }
    }
}

/** For tests: one stand-in per JVM (per Robolectric sandbox) from stubs/rooms.json, with the app's settings pointed at it. Touch it before ApiKt or BuildConfig. */
object StubEnv {
    val server: ScoreServer by lazy { ScoreServer(File("stubs/rooms.json")).start().pointAppHere() }
}

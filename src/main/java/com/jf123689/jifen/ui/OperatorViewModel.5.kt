package com.jf123689.jifen.ui

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jf123689.jifen.data.*
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class OperatorViewModel(application: Application) : AndroidViewModel(application) {
    var roomId: String = ""
    var playerToken: String = ""
        set(value) {
            // Setting the same token again keeps all state and skips the log refresh.
            if (value == field) return
            field = value
            // Bumping these makes in-flight log responses and pending float and slide timers from
            // the old token ignore their results.
            snapshotSession += 1
            feedSeq += 1
            floatGeneration += 1
            resetScoreFloats()
            abStop()
            abClear()
            // Missing token: clear the log feed immediately
            if (value.isEmpty()) feed = emptyList()
            else refreshLogFeed()
        }

    // ── 得分提示：飘字 + 抬头刷新延后 + 闲置防封 ──
    private var stopped = false
    private var snapshotSession = 0

    private var lastScores: HashMap<String, Double> = HashMap()
    val displayed = mutableStateMapOf<String, Double>()
    private var baselines: HashMap<String, Any> = HashMap()
    private var feedSeq = 0
    private var floatQueue = ArrayList<List<FloatItem>>()
    private var floatBusy = false
    private var floatTimer: Runnable? = null
    private var floatGeneration = 0
    private val slideTimers = HashMap<String, Runnable>()
    val floats = mutableStateListOf<ScoreFloat>()
    val slides = mutableStateMapOf<String, Slide>()
    val anchors = mutableStateMapOf<String, Rect>()
    private var floatSeq = 0L

    // ── 0号 积分看板 ──
    // 开着时 0号 以 boardScore 注入积分快照。
    private var boardOn = false
    private var boardScore = 0.0

    // 扫一份积分快照 {id → sumPts}：按 slotMembers / activePlayers / members 顺序，同 id 取首次出现的
    private fun collectScores(data: JSONObject): LinkedHashMap<String, Double> {
        val out = LinkedHashMap<String, Double>()
        listOf("slotMembers", "activePlayers", "members").forEach { k ->
          val arr = pick(data, k) as? JSONArray ?: return@forEach
          objects(arr)?.forEach { m ->
            if (m == null || v(m, "id") == null) return@forEach
            // Duplicate ids keep the first value, so slotMembers wins over activePlayers, and
            // activePlayers wins over members.
            val sq = idOf(m); if (!out.containsKey(sq)) out[sq] = num(v(m, "sumPts"))
          }
        }; return out
    }

    private fun resetScoreFloats() {
        floatGeneration += 1; clearTimeout(floatTimer); floatTimer = null; floatQueue = ArrayList(); floatBusy = false
        floats.clear(); baselines = HashMap(); slideTimers.values.forEach(::clearTimeout); slideTimers.clear(); slides.clear()
        lastScores = HashMap(); displayed.clear()
        abStop(); abClear()
    }

    /** Displayed score for a seat, 0.0 when unknown. */
    fun displayedScore(id: String): Double = displayed[id] ?: 0.0

    /** Diffs a new snapshot against lastScores into a FloatItem batch and reconciles displayed scores. */
    private fun updateScoreFloats(data: JSONObject) {
        val scores = collectScores(data)
        // 0号看板：开着 → 注入 0号；关着 → 剥掉。
        if (boardOn) scores["0"] = boardScore else scores.remove("0")
        val nextLast = HashMap<String, Double>(); val shown = HashMap<String, Double>(); val nextBase = HashMap<String, Any>()
        val items = ArrayList<FloatItem>()
        for ((id, raw) in scores) {
            // A non-finite score leaves the seat out of nextLast, so it is treated as gone and its
            // queued floats are dropped.
            if (raw.isNaN() || raw.isInfinite()) continue
            nextLast[id] = raw
            val hadPrior = lastScores.containsKey(id)
            // Known seats keep their baseline; new seats get a fresh one so stale snap callbacks are discarded
            val base = if (hadPrior) (baselines[id] ?: Any()) else Any()
            nextBase[id] = base
            // First sighting → show raw with no float; zero or non-finite delta → no float
            val cur = if (hadPrior) (displayed[id] ?: raw) else raw
            shown[id] = cur
            if (!hadPrior) continue
            val prev = lastScores[id]!!
            val delta = raw - prev
            if (delta == 0.0 || delta.isNaN() || delta.isInfinite()) continue
            items.add(FloatItem(id, delta, prev, raw))
        }
        // Seats missing from this snapshot lose their displayed score.
        lastScores = nextLast; displayed.keys.retainAll(shown.keys)
        // Reconcile surviving ids: write only on change to avoid redundant notifications
        for ((id, v) in shown) if (displayed[id] != v) displayed[id] = v
        baselines = nextBase
        // Drop queued items for seats that are gone
        val nextQueue = ArrayList<List<FloatItem>>()
        for (queued in floatQueue) nextQueue.add(queued.filter { lastScores.containsKey(it.id) })
        floatQueue = ArrayList(nextQueue.filter { it.isNotEmpty() })
        if (items.isEmpty()) return
        abKick(); floatQueue.add(items)
    }

    private fun drainScoreFloatQueue() {
        if (floatBusy) return; val generation = floatGeneration
        while (floatQueue.isNotEmpty()) {
            // While busy, abStart does not arm the timer, so this kick only removes the cover; the
            // countdown restarts after the queue empties.
            val items = floatQueue.removeAt(0); floatBusy = true; abKick(); var any = false
            for (it in items) {
                if (!lastScores.containsKey(it.id)) continue
                // The snap only lands if no reset happened since this pass began and the seat
                // still holds the same baseline object. A seat that vanished and came back gets a
                // fresh baseline, so old snaps for it are dropped.
                val base = baselines[it.id]; val snap = { if (generation == floatGeneration && base === baselines[it.id] && patchScore(it.id, it.newPts)) any = true }
                // No anchor or zero width → snap immediately; with an anchor → show a badge, snap at 4180, remove the badge at 4980
                val target = anchors[it.id]; if (target == null || target.width <= 0f) { snap(); continue }
                any = true
                val text = if (it.delta > 0) "+" + fmt(it.delta) else fmt(it.delta)
                val f = ScoreFloat(++floatSeq, it.id, text, it.delta > 0, android.os.SystemClock.uptimeMillis())
                floats.add(f); setTimeout(4180) { snap() }; setTimeout(4980) { floats.remove(f) }
            }
            // A batch with no badge and no slide moves straight to the next batch without waiting.
            if (any) {
                // Cycle end 5800 → clear busy → next batch; the generation check keeps a stale cycle from clearing busy
                floatTimer = setTimeout(5800) { if (generation == floatGeneration) { floatTimer = null; floatBusy = false; drainScoreFloatQueue() } }
                return
            }
            floatBusy = false
        }
        abBump()  // Queue drained → restart idle timer
    }

    /**
     * Returns true only when a slide animation starts. A seat with no anchor gets its new value
     * without an animation.
     */
    private fun patchScore(id: String, newPts: Double): Boolean {
        if (!lastScores.containsKey(id) || !displayed.containsKey(id)) return false
        if (!anchors.containsKey(id)) { displayed[id] = newPts; return false }
        val prevPts = displayed[id]!!; val from = fmt(prevPts); val to = fmt(newPts); displayed[id] = newPts
        if (to == from) return false  // Same formatted text → no slide
        clearTimeout(slideTimers[id]); slides[id] = Slide(from, to, android.os.SystemClock.uptimeMillis())
        val g = floatGeneration; val sid = id
        // The entry is removed even when the generation changed, so the map keeps no stale timer.
        slideTimers[id] = setTimeout(1580) { slideTimers.remove(sid); if (g != floatGeneration) return@setTimeout; slides.remove(sid) }
        return true
    }

    // ── Anti-ban: hide after idleSec without activity ──
    private var antiBanOn = false
    private var antiBanSec = 0
    private var abTimer: Runnable? = null

    /** Reads antiBan.on / idleSec (missing, unparsable or <1 → 5, capped at 3600); re-arms only when changed. */
    private fun applyAntiBan(data: JSONObject) {
        val ab = pick(data, "antiBan") as? JSONObject ?: return; val on = truthy(v(ab, "on"))
        val raw = v(ab, "idleSec")?.let { jsStr(it).trim() }
        // Only a leading integer counts: " 12abc" → 12, "-3" → 5, "0" → 5, "9999" → 3600. Digits
        // too long for an Int parse to null and fall back to 5.
        val parsed = raw?.let { Regex("^[+-]?\\d+").find(it)?.value?.toIntOrNull() } ?: 0; var sec = parsed; if (sec < 1) sec = 5; if (sec > 3600) sec = 3600
        if (on == antiBanOn && sec == antiBanSec) return; antiBanOn = on; antiBanSec = sec
        if (on) abStart() else { abStop(); abClear() }
    }

    private fun abStart() { abStop(); if (antiBanOn && !floatBusy && floatQueue.isEmpty()) abTimer = setTimeout(antiBanSec * 1000L) { abFire() } }
    private fun abStop() {
        clearTimeout(abTimer); abTimer = null
    }
    /**
     * Checked again on firing because a float batch may have started since the timer was armed.
     */
    private fun abFire() { abTimer = null; if (antiBanOn && !floatBusy && floatQueue.isEmpty()) abHidden = true }
    private fun abClear() { abHidden = false }
    /** Activity → clear the cover and restart the idle countdown. */
    fun abKick() { if (abHidden) abClear(); abStart() }
    private fun abBump() {
        abStart()
    }
    // ── Log feed ──
    private fun isLogData(data: Any?): Boolean = data is JSONObject && (v(data, "list") as? JSONArray)?.let { arr -> (0 until arr.length()).all { arr.opt(it) is JSONObject } } == true
    /** Refreshes only the log feed; responses are dropped once stopped or superseded by a newer request, session or token. */
    fun refreshLogFeed() {
        if (stopped || playerToken.isEmpty() || roomId.isEmpty()) return
        val seq = ++feedSeq; val session = snapshotSession; val token = playerToken
        viewModelScope.launch { val s = guarded { refreshLogFeedRequest(token) }.getOrNull()
            if (stopped || seq != feedSeq || session != snapshotSession || token != playerToken || s == null) return@launch
            // The feed is replaced only when every list entry is an object; otherwise the previous
            // feed stays.
            if (s.ok && isLogData(s.data)) feed = objects(s.dataObj!!.let { v(it, "list") } as JSONArray)!!.filterNotNull() }
    }
}

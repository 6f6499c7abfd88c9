/*
 * Holds the Compose-observable state of the operator room screen and coordinates the data layer:
 * login and session restore, room snapshots, the log feed and paged log modal, score submission,
 * renaming, voice playback, seat swapping and the WebSocket link. Network calls run in
 * viewModelScope coroutines. Feed, log and seat-save results are dropped when a captured sequence
 * number, snapshotSession or token no longer matches. Timers are Runnables posted to one
 * main-thread Handler, and onCleared empties it. A snapshot passes from fetchSnapshot through
 * applyRoomState into membersById, roomView and a float queue that animates score changes before
 * patching displayed. Login, logout and token loss all assign playerToken, whose setter
 * invalidates in-flight work and resets the float and anti-ban state.
 */
package com.jf123689.jifen.ui

import android.app.Application
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jf123689.jifen.data.ApiRes
import com.jf123689.jifen.data.OperatorSocket
import com.jf123689.jifen.data.SPECTATOR_BASE
import com.jf123689.jifen.data.Store
import com.jf123689.jifen.data.VOICE_CDN_BASE
import com.jf123689.jifen.data.WS_BASE
import com.jf123689.jifen.data.fmt
import com.jf123689.jifen.data.jsStr
import com.jf123689.jifen.data.mergeObjects
import com.jf123689.jifen.data.num
import com.jf123689.jifen.data.objects
import com.jf123689.jifen.data.orZero
import com.jf123689.jifen.data.pick
import com.jf123689.jifen.data.truthy
import com.jf123689.jifen.data.v
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.math.floor
import kotlin.math.min
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// 无 id 时的占位键。
internal const val NO_ID = "\u0000none"

/**
 * 操作端 UI 状态：状态持有 + 对 data 层的编排。
 */
class OperatorViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Persists the last room and login id, the session (room, token, member object) and per-room
     * voice preferences.
     */
    private val store = Store(app)
    /**
     * Every setTimeout runnable and the 20 s poll are posted to this main-looper handler, so their
     * callbacks run on the UI thread alongside the coroutine continuations.
     */
    private val main = Handler(Looper.getMainLooper())

    // ===== 根屏 =====
    var screen by mutableStateOf(Screen.LOGIN)

    // ===== 登录 =====
    var loginRoom by mutableStateOf(store.lastRoomId)
    /**
     * Both login fields start from the values saved on the last successful login, so a returning
     * operator only has to press login.
     */
    var loginAccount by mutableStateOf(store.lastLoginId)
    var loginErr by mutableStateOf("")
    /**
     * Stops a second doLogin while a login call is in flight; the coroutine's finally block clears
     * it whether the call succeeds, fails or throws.
     */
    var loginBusy by mutableStateOf(false)
    /** 登录页自动聚焦信号：需要聚焦时自增。 */
    var loginFocusTick by mutableStateOf(0)

    // ===== 房间 / 数据 =====
    // 房间 + 动态凭证
    internal var roomId = ""
    /**
     * Token for the current room session; it is empty when no one is logged in, and the log,
     * snapshot and revert paths return early while it is empty.
     */
    internal var playerToken: String = ""
        set(value) {
            // Assigning the same value does nothing, so saving the token again resets nothing. A
            // change bumps snapshotSession, feedSeq and floatGeneration, so in-flight snapshot,
            // feed and float callbacks tied to the old token find a mismatch and do nothing.
            if (value == field) return
            field = value
            snapshotSession += 1
            feedSeq += 1
            floatGeneration += 1
            // Clears floats, slides and the displayed scores, so the first snapshot under the new
            // token shows its raw scores without animating a difference against the old session.
            resetScoreFloats()
            abStop()
            abClear()
            // Missing token: clear the log feed immediately
            if (value.isEmpty()) feed = emptyList()
            else refreshLogFeed()
        }
    // 当前账号快照
    private var me: JSONObject? = null
    /**
     * Last snapshot that passed isRoomSnapshot; filterMembers, iAmHost, sortableMemberIds and
     * submitRename's re-render read from it.
     */
    var roomInfo by mutableStateOf<JSONObject?>(null); private set
    /**
     * Built only by renderFixedRoom, so it changes on each accepted snapshot and after a
     * successful rename.
     */
    var roomView by mutableStateOf<RoomView?>(null); private set
    /** 已渲染日志流快照。 */
    var feed by mutableStateOf<List<JSONObject>>(emptyList()); private set
    /**
     * Incremented on each refreshLogFeed call and on token change or clearSession; a feed response
     * is applied only while its captured copy still equals this value.
     */
    private var feedSeq = 0
    /** 成员映射（id → 成员信息）。 */
    private var membersById: Map<String, JSONObject> = emptyMap()
    /**
     * Positive, finite, de-duplicated amounts from the snapshot, offered as chips on the keyboard;
     * the board presets below are used instead when the target member has isBoard set.
     */
    private var scorePresets: List<Double> = emptyList()
    private var boardScorePresets: List<Double> = emptyList()
    /**
     * Set by 4403 responses, by expiry flags in the login response and by isPanelExpired in a
     * snapshot. doLogin clears it only when logging in to a different room, so a relogin to the
     * same room stays read-only.
     */
    var expired by mutableStateOf(false); private set
    /**
     * Uptime in milliseconds of the last expiry toast; handleAuthExpired shows a new one only when
     * more than 3000 ms have passed since this.
     */
    private var expToastAt = 0L
    /**
     * The toast fields are written together by toast(); toastShow drops back to false 1800 ms
     * after the latest call.
     */
    var toastMsg by mutableStateOf(""); private set
    var toastKind by mutableStateOf(ToastKind.INFO); private set
    var toastShow by mutableStateOf(false); private set
    /**
     * Award tip state from showAwardTip; awardAnchorSelf and hasSelfTip tell the UI to place the
     * tip at the operator's own card, as the self-score refusal in openPlayerKbd does.
     */
    var awardMsg by mutableStateOf(""); private set
    var awardShow by mutableStateOf(false); private set
    var awardAnchorSelf by mutableStateOf(false); private set
    var hasSelfTip by mutableStateOf(false); private set
    /** 连接状态文案与错误态。 */
    var connText by mutableStateOf(""); private set
    /**
     * connErr picks the error style for the connection banner; connShow is false whenever setConn
     * was last given an empty text.
     */
    var connErr by mutableStateOf(false); private set
    var connShow by mutableStateOf(false); private set
    /** 确认弹窗请求。 */
    var confirm by mutableStateOf<ConfirmReq?>(null)

    // ── 得分提示：飘字 + 抬头刷新延后 + 闲置防封 ──
    private var lastScores: HashMap<String, Double> = HashMap()
    /**
     * Score shown per seat id. While a float is animating it keeps the previous value and is
     * patched to the new score when the float's snap runs 4180 ms later.
     */
    val displayed = mutableStateMapOf<String, Double>()
    /**
     * One identity token per seat id. A snap closure captures the token and checks it with ===, so
     * a seat that vanishes and reappears gets a new token and old snaps for it do nothing.
     */
    private var baselines: HashMap<String, Any> = HashMap()
    /**
     * Pending float batches, one per snapshot that changed any score; drainScoreFloatQueue plays
     * them one at a time.
     */
    private var floatQueue = ArrayList<List<FloatItem>>()
    /**
     * True while a batch's 5800 ms cycle is running; the anti-ban timer will not arm while it is
     * set or the queue holds a batch.
     */
    private var floatBusy = false
    private var floatTimer: Runnable? = null
    /**
     * Bumped by resetScoreFloats and token changes; snap, slide and cycle-end callbacks compare
     * against the value they captured and do nothing after a bump.
     */
    private var floatGeneration = 0
    /**
     * One pending slide-removal runnable per seat, so a new slide for the same seat cancels the
     * old removal before starting its own.
     */
    private val slideTimers = HashMap<String, Runnable>()
    /**
     * Floating delta badges currently on screen; each is removed 4980 ms after it is added.
     */
    val floats = mutableStateListOf<ScoreFloat>()
    /**
     * Per-seat from/to text of a running score slide, removed 1580 ms after patchScore starts it.
     */
    val slides = mutableStateMapOf<String, Slide>()
    /** 定位锚点（id → Rect）。 */
    val anchors = mutableStateMapOf<String, Rect>()
    /**
     * Gives each ScoreFloat its own sequence number, so two badges with the same seat and text are
     * still separate entries.
     */
    private var floatSeq = 0L
    /** 玩家区的窗口坐标。 */
    private var playersRectState by mutableStateOf(Rect.Zero)
    var playersRect: Rect
        get() = playersRectState
        set(value) {
            playersRectState = value
        }

    /** 自己卡片的窗口坐标。 */
    private var selfCardRectState by mutableStateOf(Rect.Zero)
    var selfCardRect: Rect
        get() = selfCardRectState
        set(value) {
            selfCardRectState = value
        }

    /**
     * The snapshot request in flight, or null. fetchSnapshot only marks it dirty while it exists,
     * so enterMain and clearSession set it to null to make the next fetch launch a new request.
     */
    internal var snapshotRequest: SnapshotRequest? = null
    /**
     * Incremented on each accepted fetchSnapshot call, including calls that only mark the
     * in-flight request dirty.
     */
    internal var snapshotGeneration = 0
    // 快照请求代次：变化后，此前发出的请求结果作废。
    private var snapshotSession = 0

    // ===== 计分板 / 配额 =====
    // ── 0号 积分看板 ──
    // 开着时 0号 以 boardScore 注入积分快照。
    private var boardOn = false
    /**
     * Board total that updateScoreFloats injects as seat "0" while boardOn; it keeps its previous
     * value when a snapshot omits boardScore.
     */
    private var boardScore = 0.0
    /** 本房间是否开启房间圈积分 */
    private var quotaEnabled = false

    // ===== 防封 =====
    private var antiBanOn = false
    /**
     * Idle seconds before the anti-ban cover appears; applyAntiBan keeps it between 1 and 3600.
     */
    private var antiBanSec = 5
    private var abTimer: Runnable? = null
    /**
     * True while the anti-ban cover is shown; abFire sets it and abClear removes it.
     */
    private var abHiddenState by mutableStateOf(false)
    var abHidden: Boolean
        get() = abHiddenState
        private set(value) {
            abHiddenState = value
        }

    // ===== 数字键盘 =====
    private var kbdOpenState by mutableStateOf(false)
    /**
     * The keyboard fields are set only by openKbd, kbdChip, kbdKey, kbdDel and closeKbd.
     */
    var kbdOpen: Boolean
        get() = kbdOpenState
        private set(value) {
            kbdOpenState = value
        }

    private var kbdTargetState by mutableStateOf<KbdTarget?>(null)
    var kbdTarget: KbdTarget?
        get() = kbdTargetState
        private set(value) {
            kbdTargetState = value
        }

    /**
     * Digits typed for the score; kbdKey keeps it to at most five characters with no leading zero.
     */
    private var kbdBufState by mutableStateOf("")
    var kbdBuf: String
        get() = kbdBufState
        private set(value) {
            kbdBufState = value
        }

    private var kbdPresetsState by mutableStateOf(emptyList<Double>())
    var kbdPresets: List<Double>
        get() = kbdPresetsState
        private set(value) {
            kbdPresetsState = value
        }

    // ===== 改名 =====
    private var renameOpenState by mutableStateOf(false)
    var renameOpen: Boolean
        get() = renameOpenState
        private set(value) {
            renameOpenState = value
        }

    /**
     * Bound to the rename text field; submitRename trims it and checks it before sending.
     */
    private var renameTextState by mutableStateOf("")
    var renameText: String
        get() = renameTextState
        set(value) {
            renameTextState = value
        }

    private var renameErrState by mutableStateOf("")
    var renameErr: String
        get() = renameErrState
        private set(value) {
            renameErrState = value
        }

    /**
     * Guards submitRename against a second request; cleared in the coroutine's finally block.
     */
    private var renameSavingState by mutableStateOf(false)
    var renameSaving: Boolean
        get() = renameSavingState
        private set(value) {
            renameSavingState = value
        }

    // ===== 日志弹窗 =====
    private var logOpenState by mutableStateOf(false)
    var logOpen: Boolean
        get() = logOpenState
        private set(value) {
            logOpenState = value
        }

    /**
     * Rows of the log modal. A top load replaces it, and a later page is appended after dropping
     * rows whose logKey is already present.
     */
    private var logListState by mutableStateOf(emptyList<JSONObject>())
    var logList: List<JSONObject>
        get() = logListState
        private set(value) {
            logListState = value
        }

    /**
     * Text shown when logList is empty: the loading text, a failure message or the no-records
     * text.
     */
    private var logEmptyTextState by mutableStateOf("加载中…")
    var logEmptyText: String
        get() = logEmptyTextState
        private set(value) {
            logEmptyTextState = value
        }

    /**
     * Formatted total from the last successful log response.
     */
    private var logTotalState by mutableStateOf("0")
    var logTotal: String
        get() = logTotalState
        private set(value) {
            logTotalState = value
        }

    /**
     * logMoreShow and logNomoreShow are both false while the list is empty; otherwise exactly one
     * is true, depending on logHasMore.
     */
    private var logMoreShowState by mutableStateOf(false)
    var logMoreShow: Boolean
        get() = logMoreShowState
        private set(value) {
            logMoreShowState = value
        }

    private var logNomoreShowState by mutableStateOf(false)
    var logNomoreShow: Boolean
        get() = logNomoreShowState
        private set(value) {
            logNomoreShowState = value
        }

    /**
     * When true and the operator has an id, buildLogQuery adds involveUid so the server filters to
     * records involving the operator.
     */
    private var logMyOnlyState by mutableStateOf(false)
    var logMyOnly: Boolean
        get() = logMyOnlyState
        private set(value) {
            logMyOnlyState = value
        }

    private var logFilterOpenState by mutableStateOf(false)
    var logFilterOpen: Boolean
        get() = logFilterOpenState
        private set(value) {
            logFilterOpenState = value
        }

    /**
     * True when any of the four filter values is set; recomputed only by renderLogChips.
     */
    private var logFilterActiveState by mutableStateOf(false)
    var logFilterActive: Boolean
        get() = logFilterActiveState
        private set(value) {
            logFilterActiveState = value
        }

    /**
     * The from and target ids are bound to the filter inputs and go straight into buildLogQuery,
     * while the score bounds are staged in logLowInput and logHighInput and take effect only
     * through applyLogFilter.
     */
    private var logFromIdState by mutableStateOf("")
    var logFromId: String
        get() = logFromIdState
        set(value) {
            logFromIdState = value
        }

    private var logTargetIdState by mutableStateOf("")
    var logTargetId: String
        get() = logTargetIdState
        set(value) {
            logTargetIdState = value
        }

    /**
     * Staging text for the score bounds; openLogFilter copies the applied bounds in, and
     * applyLogFilter copies them back out.
     */
    private var logLowInputState by mutableStateOf("")
    var logLowInput: String
        get() = logLowInputState
        set(value) {
            logLowInputState = value
        }

    private var logHighInputState by mutableStateOf("")
    var logHighInput: String
        get() = logHighInputState
        set(value) {
            logHighInputState = value
        }

    /**
     * Log ids with a revert in progress; requestRevert adds the id after confirmation and
     * revertScore removes it on every path.
     */
    val reverting: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
    // ── 明细分页 query ───────────────────────────────────────────────
    private var logPage = 1
    /**
     * Server nextCursor for the next page; cleared on each top load and whenever the server
     * returns no truthy cursor.
     */
    private var logCursor = ""
    /**
     * Applied score bounds as entered text; buildLogQuery turns them into one "low|high"
     * parameter.
     */
    private var logScoreLow = ""
    private var logScoreHigh = ""
    /**
     * False once the server reports no more rows or returns an empty page; page loads are not
     * started while false.
     */
    private var logHasMore = true

    // ===== 语音 =====
    private var voiceEnabledState by mutableStateOf(false)
    /**
     * Persisted per room through saveVoice; when false, playScoreAudio queues nothing.
     */
    var voiceEnabled: Boolean
        get() = voiceEnabledState
        private set(value) {
            voiceEnabledState = value
        }

    private var voiceListState by mutableStateOf(emptyList<Voice>())
    var voiceList: List<Voice>
        get() = voiceListState
        private set(value) {
            voiceListState = value
        }

    private var voiceModalOpenState by mutableStateOf(false)
    var voiceModalOpen: Boolean
        get() = voiceModalOpenState
        private set(value) {
            voiceModalOpenState = value
        }

    /**
     * Selection inside the voice modal; cleared each time the modal opens, and voiceConfirm
     * requires it to match a listed voice.
     */
    private var selectedVoiceIdState by mutableStateOf("")
    var selectedVoiceId: String
        get() = selectedVoiceIdState
        private set(value) {
            selectedVoiceIdState = value
        }

    /**
     * Voice id being previewed, or an empty string when no preview plays.
     */
    private var previewIdState by mutableStateOf<String?>("")
    var previewId: String?
        get() = previewIdState
        private set(value) {
            previewIdState = value
        }

    // 记分语音（独立于试听）
    private var voiceVer = ""
    /**
     * Score-voice URLs waiting to play in order; stopAllAudio discards them.
     */
    private var audioQueue = ArrayList<String>()
    // 语音模块（原生 MediaPlayer）
    // audioMode: "score"=记分语音队列，"preview"=弹窗试听；互斥停对方
    private var audioMode = ""
    private var audioPlaying = false
    /**
     * Bumped each time playback starts, finishes or is stopped. MediaPlayer callbacks carry the
     * value they were created with and do nothing once it differs.
     */
    private var audioGeneration = 0
    /**
     * At most one player is held; startPlayer releases the previous one before creating a new one.
     */
    private var player: MediaPlayer? = null

    // ===== 座位 =====
    private var seatOpenState by mutableStateOf(false)
    var seatOpen: Boolean
        get() = seatOpenState
        private set(value) {
            seatOpenState = value
        }

    private var seatUrlState by mutableStateOf("")
    var seatUrl: String
        get() = seatUrlState
        private set(value) {
            seatUrlState = value
        }

    private var seatErrState by mutableStateOf("")
    var seatErr: String
        get() = seatErrState
        private set(value) {
            seatErrState = value
        }

    /**
     * Hint under the seat panel; saveMemberSwap replaces it with a saving message and restores
     * SEAT_HINT when done.
     */
    private var seatTipState by mutableStateOf(SEAT_HINT)
    var seatTip: String
        get() = seatTipState
        private set(value) {
            seatTipState = value
        }

    /**
     * Publicly settable so the seat view can clear the loading flag once its page has loaded.
     */
    private var seatLoadingState by mutableStateOf(false)
    var seatLoading: Boolean
        get() = seatLoadingState
        set(value) {
            seatLoadingState = value
        }

    /**
     * Incremented on each openSeats, so the panel can reload even when seatUrl is the same string
     * as before.
     */
    private var seatReloadTickState by mutableStateOf(0)
    var seatReloadTick: Int
        get() = seatReloadTickState
        private set(value) {
            seatReloadTickState = value
        }

    @Volatile
    var seatSorting = false
        private set
    @Volatile
    var seatDragAllowed = false
        private set

    /**
     * Set false by onBackground and true by onForeground; the poll skips its refresh while false.
     */
    private var visible = true

    // ===== 定时器 =====
    private var toastTimer: Runnable? = null
    /**
     * Pending runnable that hides the award tip; showAwardTip cancels it before posting a new one.
     */
    private var awardTimer: Runnable? = null
    // ── async 序号闸 ─────────────────────────────────────────────────
    // ===== 信息流/自动刷新相关 =====
    private var logSeq = 0
    /** 日志是否正在加载。 */
    private var logLoading = false
    /** 静默刷新上次是否失败。 */
    private var logRefreshFailed = false
    // ---- 加分操作并发与鉴权门 ----
    private var submitting = false

    // ===== WebSocket =====
    private var ws: OperatorSocket? = null
    /**
     * Distinguishes the first open of a socket from a reopen; only a reopen triggers the snapshot
     * and log refresh, since enterMain has already fetched once.
     */
    private var wsEverOpened = false
    /**
     * Set when the room ends, the token is rejected or the operator logs out; fetchSnapshot,
     * refreshLogFeed, loadLogList and connectWS return early while it is true. enterMain and the
     * logout timer clear it.
     */
    private var stopped = false
    // 20s 兜底轮询：刷新日志流与已打开的日志弹窗
    private val poll = object : Runnable {
        override fun run() {
            // Refreshes the feed and, if open on page one, the log modal only while a token is
            // held, the room is live and the app is in the foreground.
            if (!stopped && playerToken.isNotEmpty() && visible) { refreshLogFeed(); refreshLogModalIfOpen() }
            // The poll always reposts itself every 20 seconds, even when the check above skips the
            // work. onCleared removes it with the handler's other callbacks.
            main.postDelayed(this, 20_000)
        }
    }
    /**
     * Starts the 20 s poll; the poll re-posts itself after each run.
     */
    init { main.postDelayed(poll, 20_000) }

    /**
     * Runs after every property above is initialized, since Kotlin runs initializers in
     * declaration order. roomId is set before loadVoicePrefs, which reads prefs by room, and
     * before playerToken, whose setter refreshes the feed only when roomId is non-empty.
     */
    init {
        val s = store.loadSession()
        if (s != null) {
            roomId = s.roomId; loginRoom = s.roomId
            loadVoicePrefs()
            playerToken = s.playerToken; me = s.me
            enterMain()
        } else {
            // With no saved session, bumping the tick asks the login screen to focus its input.
            loginFocusTick++
        }
    }

    /**
     * Returns the posted runnable so the caller can cancel it with clearTimeout.
     */
    private fun setTimeout(ms: Long, block: () -> Unit): Runnable {
        val runnable = Runnable { block() }
        main.postDelayed(runnable, ms)
        return runnable
    }

    private fun clearTimeout(runnable: Runnable?) {
        if (runnable != null) main.removeCallbacks(runnable)
    }

    /**
     * A new toast replaces the current one and restarts the 1800 ms hide timer, so quick toasts in
     * a row end 1800 ms after the last.
     */
    fun toast(msg: String, kind: ToastKind = ToastKind.INFO) {
        toastMsg = msg
        toastKind = kind
        toastShow = true
        clearTimeout(toastTimer)
        toastTimer = setTimeout(1800) { toastShow = false }
    }

    /**
     * Works like toast, with its own 1800 ms timer that also clears hasSelfTip.
     */
    private fun showAwardTip(msg: String, anchorSelf: Boolean) {
        awardMsg = msg
        awardAnchorSelf = anchorSelf
        hasSelfTip = anchorSelf
        awardShow = true
        clearTimeout(awardTimer)
        awardTimer = setTimeout(1800) {
            awardShow = false
            hasSelfTip = false
        }
    }

    /**
     * An empty text hides the banner but leaves connText and connErr as they were.
     */
    private fun setConn(text: String, err: Boolean = false) {
        if (text.isEmpty()) {
            connShow = false
            return
        }
        connText = text
        connErr = err
        connShow = true
    }

    // Key of the logged-in player, or a sentinel when nobody is logged in.
    private fun meKey(): String = me?.v("id")?.let { jsStr(it) } ?: NO_ID

    // An empty id becomes "undefined" when the field is missing and "" when it is present.
    private fun idOf(m: JSONObject): String = jsStr(m.v("id")).ifEmpty {
        if (m.v("id") == null) "undefined" else ""
    }

    /**
     * Returns true when the response code was handled here, so callers skip their own error
     * message; a null response or any other code returns false. Token codes clear the session,
     * 4403 and 403 mark the room expired, 4404 stops the room and 429 shows a rate-limit toast.
     */
    internal fun handleAuthErr(res: ApiRes?): Boolean {
        if (res == null) return false
        return when (res.code) {
            4401, 401 -> {
                handleTokenInvalid()
                true
            }

            4403, 403 -> {
                handleAuthExpired(res.msg)
                true
            }

            4404 -> {
                // Stops refreshes and shows the room-ended banner, but leaves the socket and
                // session in place.
                stopped = true
                setConn("房间不存在或已结束", true)
                true
            }

            429 -> {
                toast("操作过于频繁，稍后重试", ToastKind.ERR)
                true
            }

            else -> false
        }
    }

    /**
     * Tears down the socket and session, then returns to the login screen after 400 ms so the
     * toast is visible first. stopped stays true here; the next enterMain clears it.
     */
    private fun handleTokenInvalid() {
        stopped = true
        ws?.close()
        ws = null
        clearSession()
        toast("登录已失效，请重新输入登录账号", ToastKind.ERR)
        setTimeout(400) { showLogin() }
    }

    /**
     * Marks the room read-only; the toast is throttled so a burst of 4403 responses shows one
     * message per 3 s.
     */
    private fun handleAuthExpired(msg: String? = null) {
        expired = true
        val now = SystemClock.uptimeMillis()
        if (now - expToastAt > 3_000) {
            expToastAt = now
            toast(msg ?: "房间授权已到期，无法操作", ToastKind.ERR)
        }
    }

    /**
     * Bumping the focus tick lets the login screen focus its input again on each return.
     */
    private fun showLogin() {
        screen = Screen.LOGIN
        loginFocusTick += 1
    }

    /**
     * Saves only when a member object is held.
     */
    @Throws(JSONException::class)
    private fun saveSession() {
        me?.let { store.saveSession(roomId, playerToken, it) }
    }

    /**
     * Resets all per-session state in an order where the counters are bumped before the token is
     * cleared.
     */
    private fun clearSession() {
        // Bumping the session and dropping the in-flight request makes any snapshot still in
        // flight fail isSnapshotCurrent.
        snapshotSession++
        snapshotRequest = null
        // Closing the panel and clearing seatSorting matters because saveMemberSwap's finally
        // block skips its reset once snapshotSession has changed.
        closeSeats()
        seatSorting = false
        seatTipState = SEAT_HINT
        resetScoreFloats()
        // feedSeq and logSeq are bumped so pending feed and log responses are dropped. logLoading
        // is cleared by hand because loadLogList's finally block only clears it when its sequence
        // still matches.
        feedSeq++
        logSeq++
        logLoading = false
        logRefreshFailed = false
        feed = emptyList()
        logList = emptyList()
        // playerToken becomes empty, and its setter resets the floats, the cover and the feed;
        // roomId keeps its value.
        playerToken = ""
        // Cleared after the token so the token setter's work still runs with the old member
        // present.
        me = null
        store.clearSession()
    }

    // 执行 block，取消异常照常抛出，其余异常包装为失败结果
    internal suspend fun <T> guarded(block: suspend () -> T): Result<T> =
        try {
            // Wraps a call so network errors become a failed Result while coroutine cancellation
            // still propagates.
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }

    /**
     * Checks the inputs in order and stops at the first error message.
     */
    fun doLogin() {
        if (loginBusy) return
        loginErr = ""
        // The empty check on the raw input comes first, so blank input gets the enter-a-room
        // message rather than the format message.
        val rid = parseRoomInput(loginRoom)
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
        // Account must be 4 to 16 ASCII letters or digits, for example "ab12" passes and "ab_12"
        // or "abc" fail.
        if (!Regex("^[A-Za-z0-9]{4,16}$").matches(loginId)) {
            loginErr = "登录账号为 4-16 位英文字母或数字"
            return
        }
        // Replaces the input with the extracted id, so a pasted link ending in "roomId/12345678"
        // becomes "12345678".
        loginRoom = rid
        loginBusy = true
        viewModelScope.launch {
            try {
                val r = guarded { loginCall(rid, loginId) }
                if (r.isFailure) {
                    loginErr = "网络异常，请稍后重试"
                    return@launch
                }
                // A null response, a non-ok result or an empty token fails the login unless the
                // code is 4403 and a token was still issued; in that case the operator enters
                // read-only.
                val res = r.getOrNull()
                val d = res?.dataObj
                val token = d?.v("playerToken")?.let { jsStr(it) } ?: ""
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
                // d is non-null here, because the token can only be non-empty when it was read
                // from d.
                if (d!!.v("isPanelExpired") == true) isExpired = true
                // Expiry from an earlier room is dropped only when switching rooms; the same room
                // keeps its expired flag unless this response sets it again.
                if (roomId != rid) expired = false
                if (isExpired) expired = true
                // roomId and the voice prefs are set before the token, because the token setter's
                // feed refresh needs roomId.
                roomId = rid
                store.lastRoomId = rid
                store.lastLoginId = loginId
                loadVoicePrefs()
                // Assigning the token runs the setter, which resets floats and the anti-ban cover;
                // its feed refresh returns early while stopped is still true, and enterMain then
                // clears stopped and refreshes.
                playerToken = token
                val member = d.v("member") as? JSONObject
                // Parses a copy of the member, so later name edits on me do not touch the response
                // object; without a member an empty id and name are stored.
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
        // Accepts exactly eight digits with a non-zero first digit, so "12345678" passes and
        // "01234567" or "1234567" do not.
        val s = raw.trim()
        if (Regex("^[1-9][0-9]{7}$").matches(s)) return s
        // Link forms: a path segment such as "roomId/12345678", or a query parameter roomId,
        // roomid, roomID or rid, e.g. "?rid=12345678"; the first match wins.
        Regex("roomId/([1-9][0-9]{7})").find(s)?.let { return it.groupValues[1] }
        Regex("[?&](?:roomId|roomid|roomID|rid)=([1-9][0-9]{7})").find(s)?.let { return it.groupValues[1] }
        return null
    }

    /**
     * Missing prefs become disabled voice and an empty version, which playScoreAudio later
     * replaces with the first voice id or "tts1".
     */
    private fun loadVoicePrefs() {
        val (enabled, ver) = store.loadVoice(roomId)
        voiceEnabled = enabled ?: false
        voiceVer = ver ?: ""
    }

    /**
     * Teardown runs only after confirmation. stopped stays true for 300 ms so the poll and socket
     * callbacks skip work while the toast shows, then it is cleared before the login screen
     * appears.
     */
    fun doLogout() {
        confirm = ConfirmReq("确定退出登录？") {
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

    /**
     * Order matters: the session bump and null request invalidate any old snapshot request before
     * the new fetch, and stopped is cleared before fetchSnapshot, refreshLogFeed and connectWS,
     * which all return early while it is set.
     */
    private fun enterMain() {
        snapshotSession++
        snapshotRequest = null
        resetScoreFloats()
        stopped = false
        wsEverOpened = false
        // Starts the anti-ban idle countdown fresh for the new room.
        abKick()
        screen = Screen.ROOM
        setConn("连接中…")
        fetchSnapshot()
        refreshLogFeed()
        connectWS()
    }

    /**
     * Does nothing without a live room and token.
     */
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
        // The request captures session, token and room so isSnapshotCurrent can reject its result
        // if any of them changes before it returns.
        val request = SnapshotRequest(snapshotSession, playerToken, roomId)
        snapshotRequest = request
        viewModelScope.launch { runSnapshotRequest(request) }
    }

    /**
     * Compares the request by identity with the one held, so a request replaced by enterMain or
     * clearSession is stale even when its fields match.
     */
    internal fun isSnapshotCurrent(request: SnapshotRequest): Boolean =
        !stopped && snapshotRequest === request && request.session == snapshotSession &&
            request.token == playerToken && request.roomId == roomId

    // 校验快照结构：列表字段须为对象数组，slotMembers 允许空位
    private fun isRoomSnapshot(data: Any?): Boolean {
        // roomInfo may be absent or an object; any other type rejects the whole snapshot.
        if (data !is JSONObject) return false
        val info = data.v("roomInfo")
        if (info != null && info !is JSONObject) return false
        // At least one of members or activePlayers must be an array.
        if (data.pick("members") !is JSONArray && data.pick("activePlayers") !is JSONArray) return false
        // The list rules apply to both the top-level object and the nested roomInfo. For example,
        // slotMembers [null, {...}] passes, while members [1] or a members value that is a string
        // fails.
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
        // Keeps the first occurrence of each value in input order, e.g. [10, 0, -5, 10, 20.5]
        // becomes [10.0, 20.5].
        val list = ArrayList<Double>()
        for (i in 0 until raw.length()) {
            var o: Any? = raw.opt(i)
            // JSON null is turned into Kotlin null before it is converted.
            if (o == JSONObject.NULL) o = null
            val num = num(o)
            if (!num.isNaN() && !num.isInfinite() && num > 0.0 && !list.contains(num)) {
                list.add(num)
            }
        }
        return list
    }

    /**
     * A snapshot that fails the structure check leaves all state unchanged and only shows the
     * error banner.
     */
    fun applyRoomState(raw: Any?) {
        if (!isRoomSnapshot(raw)) {
            setConn("快照数据异常，已保留当前画面", true)
            return
        }
        val data = raw as JSONObject
        roomInfo = data
        applyAntiBan(data)
        // Each accepted snapshot restarts the anti-ban idle countdown without removing a cover
        // that is already shown.
        abBump()
        if (data.pick("isPanelExpired") == true) {
            expired = true
        }
        val members = data.pick("members") as? JSONArray
        val status = data.pick("status") ?: data.pick("roomStatus")
        val voices = data.pick("voiceList") as? JSONArray
        if (voices != null) {
            voiceList = voices.objects().filterNotNull().map { item ->
                val preview = item.v("previewUrl")?.let { jsStr(it) }?.takeIf { it.isNotEmpty() }
                Voice(jsStr(item.v("id")), jsStr(item.v("name")), preview)
            }
            // 当前所选语音不在新列表中时，改用列表第一个
            if (voiceList.isNotEmpty() && voiceList.none { it.id == voiceVer }) {
                // Falls back to the first listed voice and saves it, so a version removed from the
                // room does not produce broken audio URLs.
                voiceVer = voiceList[0].id
                saveVoice()
            }
        }
        (data.pick("scorePresets") as? JSONArray)?.let { scorePresets = cleanPresets(it) }
        (data.pick("boardScorePresets") as? JSONArray)?.let { boardScorePresets = cleanPresets(it) }
        // boardOn and boardScore keep their previous values when the snapshot omits them, while
        // quotaEnabled falls back to false when scoreQuota is missing.
        data.pick("boardOn")?.let { boardOn = truthy(it) }
        data.pick("boardScore")?.let { boardScore = num(it).orZero() }
        quotaEnabled = (data.pick("scoreQuota") as? JSONObject)?.let { truthy(it.v("enabled")) } ?: false
        // Keyed by idOf and in member order; members without an id field are skipped.
        val byId = LinkedHashMap<String, JSONObject>()
        members?.objects()?.forEach { m ->
            if (m != null && m.v("id") != null) byId[idOf(m)] = m
        }
        // While the board is on, a synthetic member "0" is added so the keyboard can target the
        // board even if the server sends no such member.
        if (boardOn && !byId.containsKey("0")) {
            byId["0"] = JSONObject().put("id", "0").put("name", "台板").put("sumPts", boardScore).put("isBoard", true)
        }
        membersById = byId
        // Copies the operator's name from the snapshot into the stored member and saves the
        // session, so a rename made elsewhere survives a restart.
        val me = this.me
        if (me != null && members != null) {
            val mine = members.objects().firstOrNull { it != null && idOf(it) == meKey() }
            if (mine != null) {
                val name = mine.v("name")
                if (truthy(name)) me.put("name", jsStr(name))
                saveSession()
            }
        }
        // Any status other than 1 ends the room: with status 2 the end banner shows and refreshing
        // stops, while a missing status just clears the banner.
        if (status != null && num(status) != 1.0) {
            setConn("本房间计分已结束", true)
            stopped = true
        } else {
            setConn("")
        }
        // Scores are diffed and queued first, the view is rebuilt, and then the queued floats
        // start.
        updateScoreFloats(data)
        renderFixedRoom(data)
        drainScoreFloatQueue()
    }

    /**
     * Returns null when no quota applies, which hides the stat and skips the submit check. A
     * missing quotaLeft also gives null, while NaN or zero gives 0.0, e.g. quotaLeft 12 gives
     * 12.0.
     */
    private fun myQuotaLeft(): Double? {
        if (!quotaEnabled) return null
        if (me?.v("id") == null) return null
        val m = membersById[meKey()] ?: return null
        val q = m.v("quotaLeft") ?: return null
        val n = num(q)
        return if (n.isNaN() || n == 0.0) 0.0 else n
    }

    /**
     * Chooses one of three layouts. When the operator is not seated and at most four players are
     * on the board, players sit in a cross by seat number. When more than three others are seated,
     * a plain list is used with a separate self card. Otherwise a cross is placed relative to the
     * operator's seat.
     */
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
                rememberPosition(posKnown, it, -1)
            }
        }
        slots.forEachIndexed { i, it -> rememberPosition(posKnown, it, i) }

        // activePlayers is preferred over members; each entry is merged over its member data and
        // board entries are left out.
        val board = (data.pick("activePlayers") as? JSONArray)?.objects() ?: members
        val onBoard = board.filter { it != null && !truthy(it.v("isBoard")) }
            .map { mergeObjects(memBy[idOf(it!!)], it) }
        onBoard.forEach { rememberPosition(posKnown, it, -1) }
        var boardPts = 0.0
        // Reads this operator's own boardPts for the board stat.
        members.forEach { if (it != null && idOf(it) == myId) boardPts = num(it.v("boardPts")) }
        val roomBoardScore = num(data.pick("boardScore"))
        var rawName = data.pick("roomName")
        if (!truthy(rawName)) rawName = data.pick("name")
        // roomName, then name, then a fixed placeholder, trimmed.
        val nm = (if (truthy(rawName)) jsStr(rawName) else "").trim().ifEmpty { "房间名称" }
        val cross: Boolean
        val cells = mutableListOf<Card>()
        var selfCard: Card? = null
        val rest = onBoard.filter { idOf(it) != myId }
        val me = onBoard.firstOrNull { idOf(it) == myId }
        // Seat rotations in degrees: seat 1 is 0, seat 2 is 270, seat 3 is 90 and seat 4 is 180.
        val rotations = mapOf(1 to 0, 2 to 270, 3 to 90, 4 to 180)

        // Absolute cross for a viewer who is not seated: seat 1 top, 2 left, 3 right, 4 bottom.
        if (me == null && onBoard.isNotEmpty() && onBoard.size <= 4) {
            val wh = mapOf(1 to "top", 2 to "left", 3 to "right", 4 to "bottom")
            val whOrder = listOf("top", "left", "right", "bottom")
            val set = HashSet<String>()
            // 位置缺失或重复时：按出现顺序依次取上、左、右、下
            var fallback = ArrayList<String>()
            // E.g. seats 1 and 3 give top and right; seats 1 and 1, or a missing seat, switch
            // every player to top, left, right, bottom by list order.
            for (m in onBoard) {
                val w = wh[getPosIdx(posKnown, m)]
                if (w == null || !set.add(w)) {
                    fallback = ArrayList(whOrder.take(onBoard.size))
                    break
                }
                fallback.add(w)
            }
            onBoard.forEachIndexed { i, m ->
                cells.add(memberCard(m, false, fallback[i]))
            }
            cross = true
        } else if (rest.size > 3) {
            // With four or more other players the cells carry no slot, and the operator's own card
            // is held apart.
            rest.forEach { cells.add(memberCard(it, false, null)) }
            if (me != null) selfCard = memberCard(me, true, null)
            cross = false
        } else {
            // 相对站位：按各座位相对自己座位的角度差定 top/left/right/self
            var ownIdx = getPosIdx(posKnown, me)
            // When the seat is unknown, the seat stored on the session member is used: an integer
            // gives that seat, zero stays 0, a fraction gives -1.
            if (ownIdx == 0) {
                val self = num(this.me?.v("posIdx")).orZero()
                ownIdx = if (self == Math.floor(self) && self != 0.0) self.toInt() else if (self == 0.0) 0 else -1
            }
            val cellMembers = if (me != null) rest + me else rest
            val myRotation = rotations[ownIdx]

            // Places each seat relative to the operator, so the opposite seat is on top. With own
            // seat 1 (0°), seat 4 (180°) gives (180-0+180)%360 = 0, top; seat 2 gives 90, right;
            // seat 3 gives 270, left; own seat gives 180, self.
            val relative: List<String>? = if (myRotation == null) null else run {
                val out = ArrayList<String>()
                val seen = HashSet<String>()
                for (m in cellMembers) {
                    val rot = rotations[getPosIdx(posKnown, m)] ?: return@run null
                    val where = when (((rot - myRotation + 180) % 360 + 360) % 360) {
                        0 -> "top"
                        90 -> "right"
                        270 -> "left"
                        else -> "self"
                    }
                    // A seat missing from the rotation table or two members at the same place
                    // gives null, which switches to the fallback order.
                    if (!seen.add(where)) return@run null
                    out.add(where)
                }
                out
            }
            // Fallback: others take top, left, right in order and the operator takes the next
            // place, e.g. two others give [top, left, self].
            val whs = relative ?: (listOf("top", "left", "right").take(rest.size) + "self")
            rest.forEachIndexed { i, m -> cells.add(memberCard(m, false, whs[i])) }
            if (me != null) cells.add(memberCard(me, true, whs[rest.size]))
            cross = true
        }
        // The meta line joins label, name and "在线" with " · ", skipping an empty label.
        val left = myQuotaLeft()
        val meMember = me ?: memBy[myId] ?: this.me

        val metaPath = getPosLabel(posKnown, meMember)
        val nameRaw = meMember?.v("name")
        val meLabel = if (truthy(nameRaw)) jsStr(nameRaw) else ""
        val metaParts = buildList {
            if (metaPath.isNotEmpty()) add(metaPath); add(meLabel); add("在线")
        }
        val meta = metaParts.joinToString(" · ")
        val stats = buildList {
            if (boardOn) {
                add(Stat("已给台板", fmt(boardPts), false))
                add(Stat("台板总分", fmt(roomBoardScore), false))
            }
            // The remaining-quota stat is flagged when nothing is left to give.
            left?.let { add(Stat("剩余可给", fmt(it), it <= 0.0)) }
        }
        val view = RoomView(nm, meta, cross, cells, selfCard, boardOn, stats)
        roomView = view
        // Keeps earlier entries, overwrites them with this data's members and adds the board
        // placeholder when needed, so a re-render from an older roomInfo does not remove members.
        val map = mutableMapOf<String, JSONObject>()
        membersById.forEach { (k, v) -> map[k] = v }
        members.forEach { m -> if (m != null && m.v("id") != null) map[idOf(m)] = m }
        if (boardOn && "0" !in map) map["0"] = JSONObject().put("id", "0").put("name", "台板").put("isBoard", true)
        membersById = map
    }

    // 记住成员的座位标签与座位号；无座位号时按 slot 顺序补上
    private fun rememberPosition(map: HashMap<String, Pos>, m: JSONObject?, i: Int) {
        // An explicit posIdx from 1 to 4 wins, with a fraction such as 2.5 giving -1. Otherwise
        // the slot index fills the seat only while it is still 0, so slot 2 with no posIdx gives
        // seat 3.
        if (m == null || m.v("id") == null) return
        val id = idOf(m)
        val p = map.getOrPut(id) { Pos() }
        val labelRaw = m.v("posLabel")
        val label = if (truthy(labelRaw)) jsStr(labelRaw).trim() else ""
        val idx = num(m.v("posIdx")).orZero()
        if (label.isNotEmpty()) p.posLabel = label
        when {
            idx in 1.0..4.0 -> p.posIdx = if (idx == Math.floor(idx)) idx.toInt() else -1
            p.posIdx == 0 && i in 0..3 -> p.posIdx = i + 1
        }
        map[id] = p
    }

    /**
     * The object's own posIdx takes priority over the remembered seat; unknown gives 0.
     */
    private fun getPosIdx(map: HashMap<String, Pos>, m: JSONObject?): Int {
        if (m == null) return 0
        val raw = num(m.v("posIdx")).orZero()
        if (raw in 1.0..4.0) return if (raw == Math.floor(raw)) raw.toInt() else -1
        return map[idOf(m)]?.posIdx ?: 0
    }

    /**
     * Returns an empty string for a null member.
     */
    private fun getPosLabel(map: HashMap<String, Pos>, m: JSONObject?): String {
        if (m == null) return ""
        val raw = m.v("posLabel")
        val own = if (truthy(raw)) jsStr(raw).trim() else ""
        // A posLabel on the object itself overrides any remembered label.
        return own.ifEmpty { map[idOf(m)]?.posLabel ?: "" }
    }

    // 成员卡片：id + 名字（缺名时为 "?"）+ 是否自己 + 站位
    private fun memberCard(m: JSONObject, isSelf: Boolean, slot: String?): Card {
        // Blank names show as "?".
        val rawName = m.v("name")
        return Card(idOf(m), (if (truthy(rawName)) jsStr(rawName) else "").ifEmpty { "?" }, isSelf, slot)
    }

    // 扫一份积分快照 {id → sumPts}：按 slotMembers / activePlayers / members 顺序，同 id 取首次出现的
    private fun collectScores(data: JSONObject): LinkedHashMap<String, Double> {
        // Earlier lists win for duplicate ids, e.g. a seat with 10 in slotMembers and 12 in
        // members records 10.
        val out = LinkedHashMap<String, Double>()
        listOf("slotMembers", "activePlayers", "members").forEach { k ->
          val arr = data.pick(k) as? JSONArray ?: return@forEach
          arr.objects().forEach { m ->
            if (m == null || m.v("id") == null) return@forEach
            val id = idOf(m); if (!out.containsKey(id)) out[id] = num(m.v("sumPts"))
          }
        }; return out
    }

    /**
     * Clears every float, slide and score map and cancels their timers. The generation bump makes
     * pending snap, slide and cycle-end callbacks do nothing, and the anti-ban cover is removed.
     */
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
        // With lastScores {a:10} and scores {a:15, b:3}, a queues a +5 float from 10 to 15 and
        // keeps showing 10 until its snap; b is seen first, so it shows 3 with no float.
        val scores = collectScores(data)
        // 0号看板：开着 → 注入 0号；关着 → 剥掉。
        if (boardOn) scores["0"] = boardScore else scores.remove("0")
        val nextLast = HashMap<String, Double>(); val shown = HashMap<String, Double>(); val nextBase = HashMap<String, Any>()
        val items = ArrayList<FloatItem>()
        for ((id, raw) in scores) {
            // A non-finite score drops the seat from lastScores, so it is also removed from
            // displayed below.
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
        // Seats missing from this snapshot leave displayed.
        lastScores = nextLast; displayed.keys.retainAll(shown.keys)
        // Reconcile surviving ids: write only on change to avoid redundant notifications
        for ((id, v) in shown) if (displayed[id] != v) displayed[id] = v
        baselines = nextBase
        // Drop queued items for seats that are gone
        val nextQueue = ArrayList<List<FloatItem>>()
        // Queued items for seats no longer present are removed, and empty batches are dropped.
        for (queued in floatQueue) nextQueue.add(queued.filter { lastScores.containsKey(it.id) })
        floatQueue = ArrayList(nextQueue.filter { it.isNotEmpty() })
        if (items.isEmpty()) return
        // A score change counts as activity, so the cover is removed and the idle timer restarted.
        abKick(); floatQueue.add(items)
    }

    /**
     * Plays one batch per cycle; a batch in which nothing was animated or slid is finished at once
     * and the loop moves on.
     */
    private fun drainScoreFloatQueue() {
        if (floatBusy) return; val generation = floatGeneration
        while (floatQueue.isNotEmpty()) {
            val items = floatQueue.removeAt(0); floatBusy = true; abKick(); var any = false
            for (it in items) {
                if (!lastScores.containsKey(it.id)) continue
                // The snap captures the generation and the seat's baseline, so it patches only if
                // neither changed, and marks the batch busy only when patchScore started a slide.
                val base = baselines[it.id]; val snap = { if (generation == floatGeneration && base === baselines[it.id] && patchScore(it.id, it.newPts)) any = true }
                // No anchor or zero width → snap immediately; with an anchor → show a badge, snap at 4180, remove the badge at 4980
                val target = anchors[it.id]; if (target == null || target.width <= 0f) { snap(); continue }
                // A shown badge keeps the batch busy for its full cycle.
                any = true
                // Positive deltas get a leading "+"; negative ones take their sign from fmt.
                val text = if (it.delta > 0) "+" + fmt(it.delta) else fmt(it.delta)
                val f = ScoreFloat(++floatSeq, it.id, text, it.delta > 0, SystemClock.uptimeMillis())
                floats.add(f); setTimeout(4180) { snap() }; setTimeout(4980) { floats.remove(f) }
            }
            if (any) {
                // Cycle end 5800 → clear busy → next batch; the generation check keeps a stale cycle from clearing busy
                floatTimer = setTimeout(5800) { if (generation == floatGeneration) { floatTimer = null; floatBusy = false; drainScoreFloatQueue() } }
                return
            }
            // Nothing in this batch needed time, so busy is cleared and the next batch is tried.
            floatBusy = false
        }
        abBump()  // Queue drained → restart idle timer
    }

    /**
     * Returns true only when a slide animation starts. Without an anchor, or when the formatted
     * text is the same, displayed is updated without a slide; e.g. 10 to 15 slides "10" to "15"
     * for 1580 ms.
     */
    private fun patchScore(id: String, newPts: Double): Boolean {
        if (!lastScores.containsKey(id) || !displayed.containsKey(id)) return false
        if (!anchors.containsKey(id)) { displayed[id] = newPts; return false }
        val prevPts = displayed[id]!!; val from = fmt(prevPts); val to = fmt(newPts); displayed[id] = newPts
        if (to == from) return false  // Same formatted text → no slide
        clearTimeout(slideTimers[id]); slides[id] = Slide(from, to, SystemClock.uptimeMillis())
        val g = floatGeneration
        // The timer removes itself from the map first; after a reset the slide was already
        // cleared, so only the removal is skipped.
        slideTimers[id] = setTimeout(1580) { slideTimers.remove(id); if (g != floatGeneration) return@setTimeout; slides.remove(id) }
        return true
    }

    // ── Anti-ban: hide after idleSec without activity ──
    /** Reads antiBan.on / idleSec (missing, unparsable or <1 → 5, capped at 3600); re-arms only when changed. */
    private fun applyAntiBan(data: JSONObject) {
        val ab = data.pick("antiBan") as? JSONObject ?: return; val on = truthy(ab.v("on"))
        val raw = ab.v("idleSec")?.let { jsStr(it).trim() }
        // Leading sign and digits are parsed: "12s" gives 12, "abc" or "-3" gives 5, "5000" gives
        // 3600, and a digit string too long for Int gives 5.
        val parsed = raw?.let { Regex("^[+-]?\\d+").find(it)?.value?.toIntOrNull() } ?: 0; var sec = parsed; if (sec < 1) sec = 5; if (sec > 3600) sec = 3600
        // An unchanged setting does not re-arm the timer here.
        if (on == antiBanOn && sec == antiBanSec) return; antiBanOn = on; antiBanSec = sec
        // Turning it off stops the countdown and removes the cover.
        if (on) abStart() else { abStop(); abClear() }
    }

    /**
     * Never arms while a float batch is busy or queued; drainScoreFloatQueue calls abBump once the
     * queue is empty.
     */
    private fun abStart() { abStop(); if (antiBanOn && !floatBusy && floatQueue.isEmpty()) abTimer = setTimeout(antiBanSec * 1000L) { abFire() } }
    private fun abStop() {
        clearTimeout(abTimer); abTimer = null
    }
    /**
     * Checks the float state again at fire time, since a batch may have started after the timer
     * was set.
     */
    private fun abFire() { abTimer = null; if (antiBanOn && !floatBusy && floatQueue.isEmpty()) abHidden = true }
    private fun abClear() { abHidden = false }
    /** Activity → clear the cover and restart the idle countdown. */
    fun abKick() { if (abHidden) abClear(); abStart() }
    /**
     * Unlike abKick, restarts the countdown without removing a cover already shown.
     */
    private fun abBump() {
        abStart()
    }
    // ── Log feed ──
    private fun isLogData(data: Any?): Boolean = data is JSONObject && (data.v("list") as? JSONArray)?.let { arr -> (0 until arr.length()).all { arr.opt(it) is JSONObject } } == true
    /** Refreshes only the log feed; responses are dropped once stopped or superseded by a newer request, session or token. */
    fun refreshLogFeed() {
        // Captures sequence, session and token before the call.
        if (stopped || playerToken.isEmpty() || roomId.isEmpty()) return
        val seq = ++feedSeq; val session = snapshotSession; val token = playerToken
        viewModelScope.launch { val s = guarded { refreshLogCall(this@OperatorViewModel, token) }.getOrNull()
            if (stopped || seq != feedSeq || session != snapshotSession || token != playerToken || s == null) return@launch
            // Only an ok response whose list holds only objects replaces the feed; on failure the
            // previous feed stays.
            if (s.ok && isLogData(s.data)) feed = (s.dataObj!!.v("list") as JSONArray).objects().filterNotNull() }
    }

    /**
     * Ignored when the room is not live or no token is held.
     */
    fun openPlayerKbd(targetId: String) {
        if (stopped || playerToken.isEmpty()) return
        // 操作员不能给自己加分
        if (me != null && targetId == meKey()) {
            showAwardTip("不能给自己加分", anchorSelf = true); return
        }
        // Ids missing from membersById are ignored, as is seat "0" while the board is off.
        val m = membersById[targetId] ?: return
        // id "0" 只在 boardOn 时可打开
        if (targetId == "0" && !boardOn) return
        openKbd(m)
    }

    /**
     * Opens with an empty buffer and the presets that match the target type.
     */
    private fun openKbd(m: JSONObject) {
        val rawName = m.v("name")
        val name = (if (truthy(rawName)) jsStr(rawName) else "").ifEmpty { "?" }
        // KbdTarget keeps both the raw id value and its string form from idOf.
        val t = KbdTarget(m.v("id"), idOf(m), name, truthy(m.v("isBoard")))
        kbdTarget = t
        kbdBuf = ""
        kbdPresets = if (t.isBoard) boardScorePresets else scorePresets
        kbdOpen = true
    }

    fun closeKbd() { kbdOpen = false }

    /**
     * A chip replaces the buffer rather than appending to it.
     */
    fun kbdChip(v: Double) {
        if (v <= 0) return
        kbdBuf = fmt(v)
    }

    fun kbdDel() {
        kbdBuf = kbdBuf.dropLast(1)
    }

    /**
     * E.g. with "1234", key "5" gives "12345" and a further key is rejected; a "0" pressed first
     * is ignored.
     */
    fun kbdKey(v: String) {
        val nv = kbdBuf + v
        if (nv.length > 5) return
        if (kbdBuf.isEmpty() && v == "0") return
        kbdBuf = nv
    }

    /**
     * A NaN or non-positive value keeps the keyboard open with an error toast; a missing target
     * just closes it.
     */
    fun kbdConfirm() {
        val v = num(kbdBuf)
        if (v.isNaN() || v <= 0) { toast("请输入分数", ToastKind.ERR); return }
        val t = kbdTarget
        if (t == null) { closeKbd(); return }
        // The keyboard closes even when submitScore returns early on its own checks.
        submitScore(t, v)
        closeKbd()
    }

    // ---- 提交加分：在途锁 + 鉴权门 + 玩家上限提示 ----
    private fun submitScore(t: KbdTarget, score: Double) {
        // A submit already in flight swallows the new one; an expired room shows the throttled
        // expiry toast instead.
        if (submitting) return
        if (expired) { handleAuthExpired("房间授权已到期，无法给分"); return }
        // With quota on and quotaLeft 0, the submit is refused before any request.
        val quota = myQuotaLeft()
        if (quota != null && quota <= 0) {
            toast("已达分数上限，请联系房主提高上限", ToastKind.ERR); return
        }
        // Set before launch and cleared in finally, so a failed call also releases the lock.
        submitting = true
        viewModelScope.launch {
            try {
                val r = guarded { teamScoreCall(this@OperatorViewModel, t, score) }
                if (r.isFailure) {
                    toast("网络异常，请重试", ToastKind.ERR)
                    return@launch
                }
                val res = r.getOrNull()
                if (res != null && res.ok) {
                    val rawName = membersById[t.id]?.v("name")
                    // The name in the tip is cut to five characters, e.g. "Abcdefgh" becomes
                    // "Abcde".
                    val name = (if (truthy(rawName)) jsStr(rawName) else "").ifEmpty { "?" }.let { if (it.length > 5) it.substring(0, 5) else it }
                    val dObj = res.dataObj
                    val rawActual = dObj?.v("actualScore")
                    // The server's actualScore is used when present; less than requested marks a
                    // partial grant, e.g. asking 20 and getting 8 shows the limit prefix with 8.
                    val actual = if (dObj != null && rawActual != null) num(rawActual) else score
                    val partial = actual < score
                    val tip = (if (partial) "已达上限，" else "") + "已给 $name ${fmt(actual)} 分"
                    showAwardTip(tip, anchorSelf = false)
                    // Snapshot and feed are pulled now rather than waiting for a socket event.
                    fetchSnapshot()   // 立即拉新
                    refreshLogFeed()
                    return@launch
                }
                // Auth codes are handled centrally; other failures show the server message or a
                // default.
                if (handleAuthErr(res)) return@launch
                toast(res?.msg ?: "加分失败", ToastKind.ERR)
            } finally {
                submitting = false
            }
        }
    }

    // ---- 改名 ----
    fun openRename() {
        // Prefills with the current name, or empty when no member is held.
        renameText = me?.v("name")?.let { jsStr(it) } ?: ""
        renameErr = ""
        renameOpen = true
    }

    fun closeRename() { renameOpen = false }

    fun submitRename() {
        if (renameSaving) return
        val name = renameText.trim()
        if (name.isEmpty()) { renameErr = "昵称不能为空"; return }
        // Length counts UTF-16 chars, so up to 12 CJK characters fit.
        if (name.length > 12) { renameErr = "昵称最多 12 个字符"; return }
        // Allows ASCII letters and digits, the CJK range 一 to 龥, underscore, hyphen, middle dot
        // and space.
        if (!Regex("^[A-Za-z0-9一-龥_\\-· ]+$").matches(name)) {
            renameErr = "只能输入中文、字母、数字、_-·空格"; return
        }
        // An unchanged name closes the dialog without a request.
        if (name == me?.v("name")?.let { jsStr(it) }) { closeRename(); return }
        // 与 submitScore 同一授权门
        if (expired) { renameErr = "房间授权已到期，无法改名"; return }
        renameErr = ""
        renameSaving = true
        viewModelScope.launch {
            try {
                val r = guarded { renameCall(this@OperatorViewModel, name) }
                if (r.isFailure) {
                    renameErr = "网络异常，请重试"
                    return@launch
                }
                val res = r.getOrNull()
                if (res != null && res.ok) {
                    // Updates the stored member and re-renders from the last snapshot, so the
                    // header shows the new name before the next snapshot arrives.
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
        // Opening resets to page one and reloads, with chips matching the current filter.
        logOpen = true
        renderLogChips()
        loadLogList(fromTop = true)
    }

    fun closeLog() {
        logOpen = false
        logFilterOpen = false
    }

    // 弹窗开着、未在加载且仍在第一页时，静默全量刷新
    private fun refreshLogModalIfOpen() {
        if (!logOpen || logLoading || logPage != 1) return
        loadLogList(fromTop = true)
    }

    /**
     * Flipping the filter reloads from the top.
     */
    fun toggleMyOnly() {
        logMyOnly = !logMyOnly
        loadLogList(fromTop = true)
    }

    /**
     * The page number is advanced before loading; a failed page load steps it back.
     */
    fun logNearBottom() {
        if (!logLoading && logHasMore) { logPage++; loadLogList(false) }
    }

    /**
     * Same paging step as logNearBottom, for the explicit load-more button.
     */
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
        // Board members are left out; a blank name is shown as "#" plus the id.
        val array = roomInfo?.pick("members") as? JSONArray ?: return emptyList()
        return array.objects().filterNotNull().filter { it.v("id") != null && !truthy(it.v("isBoard")) }
            .map { (idOf(it) to (it.v("name").let { s -> if (truthy(s)) jsStr(s) else "#" + idOf(it) })) }
    }

    /**
     * Clears the values only; logFilterActive and the list change when applyLogFilter or another
     * reload runs.
     */
    fun resetLogFilter() {
        logFromId = ""
        logTargetId = ""
        logScoreLow = ""
        logScoreHigh = ""
        logLowInput = ""
        logHighInput = ""
    }

    // ── 应用明细过滤（分数区间上下限颠倒时互换）─────────────────────
    fun applyLogFilter() {
        // Reversed numeric bounds are swapped, e.g. low "50" and high "10" become 10 to 50; if
        // either is not numeric, both are kept as typed.
        val lowIn = logLowInput.trim()
        val highIn = logHighInput.trim()
        var lo = lowIn
        var hi = highIn
        if (lo.isNotEmpty() && hi.isNotEmpty()) {
            val a = num(lo)
            val b = num(hi)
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
        // Reads the applied bounds, not the staging inputs.
        logFilterActive = logFromId.isNotEmpty() || logTargetId.isNotEmpty() ||
            logScoreLow.isNotEmpty() || logScoreHigh.isNotEmpty()
    }

    // ── 明细查询参数 ─────────────────────────────────────────────────
    private fun buildLogQuery(): List<Pair<String, String>> {
        // Score range examples: low 5 alone sends "5|999999", high 20 alone sends "0|20", both
        // send "5|20".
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
        val myId = me?.v("id")
        if (logMyOnly && truthy(myId)) {
            q += "involveUid" to jsStr(myId)
        }
        return q
    }

    /**
     * Uses id, or recordId when id is missing or empty; rows with no key give "" and are never
     * deduplicated.
     */
    internal fun logKey(r: JSONObject): String {
        val id = r.v("id")
        val key = if (id == null || jsStr(id) == "") r.v("recordId") else id
        return key?.let { jsStr(it) } ?: ""
    }

    // 过期响应（序号 / 会话 / token 已变）直接丢弃
    private fun loadLogList(fromTop: Boolean) {
        // Each call takes a new logSeq, and only the latest call's response is applied.
        if (stopped) return
        if (playerToken.isEmpty()) return
        // A page load during another load is ignored; a top load goes ahead and makes the earlier
        // one stale.
        if (logLoading && !fromTop) return
        // After a failed top refresh, the next page request also restarts at page one.
        val autoTop = fromTop || logRefreshFailed
        if (autoTop) {
            logPage = 1
            logCursor = ""
        }
        if (logList.isEmpty()) logEmptyText = "加载中…"
        logLoading = true
        // Sequence, page, session, token and query are captured before the call, so later state
        // changes cannot alter this request.
        val mySeq = ++logSeq
        val myPage = logPage
        val mySession = snapshotSession
        val myToken = playerToken
        val query = buildLogQuery()
        viewModelScope.launch {
            try {
                val result = guarded { logListCall(query, myToken) }
                // Stale responses are dropped; the finally block still runs and leaves logLoading
                // to the newer request.
                if (stopped || mySeq != logSeq || mySession != snapshotSession || myToken != playerToken) return@launch
                if (result.isFailure) {
                    val msg = "网络异常，请重试"
                    // A failed top load keeps the load-more control visible so the user can retry;
                    // a failed page steps logPage back, e.g. page 3 to page 2.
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
                    val newList = (data.v("list") as JSONArray).objects().filterNotNull()
                    val t = num(data.v("total"))
                    logTotal = fmt(t)
                    // An empty page ends paging even if the server reports more.
                    logHasMore = truthy(data.v("hasMore")) && newList.isNotEmpty()
                    logCursor = data.v("nextCursor").let { if (truthy(it)) jsStr(it) else "" }
                    if (autoTop) {
                        logList = newList
                        logRefreshFailed = false
                    } else {
                        // 按 logKey 去重后拼接
                        val seen = HashSet<String>()
                        // Keys already shown are collected so appended rows that overlap a shifted
                        // page are skipped.
                        for (x in logList) { val k = logKey(x); if (k.isNotEmpty()) seen.add(k) }
                        val added = newList.filter { val k = logKey(it); k.isEmpty() || seen.add(k) }
                        logList = logList + added
                    }
                    if (logList.isEmpty()) logEmptyText = "暂无明细"
                    logMoreShow = logHasMore && logList.isNotEmpty()
                    logNomoreShow = !logHasMore && logList.isNotEmpty()
                    return@launch
                }
                // Stops here only if the auth handling ended the session; expiry or rate limiting
                // still falls through to the message below.
                if (handleAuthErr(r) && (stopped || playerToken.isEmpty())) return@launch
                val msg = r?.msg ?: "加载失败，请重试"
                if (autoTop) { logRefreshFailed = true; logHasMore = true; logMoreShow = true; logNomoreShow = false } else logPage = maxOf(1, myPage - 1)
                if (logList.isEmpty()) logEmptyText = msg else toast(msg, ToastKind.ERR)
            } finally {
                // Only the latest request clears the loading flag.
                if (mySeq == logSeq) logLoading = false
            }
        }
    }

    // ── meIdOrNull（null-safe 取 me.id）─────────────────────────────
    fun meIdOrNull(): String? {
        // Returns null when no member is held or it has no id.
        val m = me ?: return null
        val id = m.v("id") ?: return null
        return jsStr(id)
    }

    // ── roomInfo 房主判定 ────────────────────────────────────────────
    fun iAmHost(): Boolean {
        // ownerId is checked before hostUid; false when either side is missing.
        val rm = roomInfo ?: return false
        val hostUid = rm.pick("ownerId") ?: rm.pick("hostUid") ?: return false
        val myId = me?.v("id") ?: return false
        return jsStr(hostUid) == jsStr(myId)
    }

    // ── 明细：退回一条计分（先确认）─────────────────────────────────
    fun requestRevert(logId: String) {
        // The reverting flag is set only after the user confirms.
        if (logId.isEmpty()) return
        confirm = ConfirmReq("确认退回这条计分？") {
            reverting[logId] = true
            revertScore(logId)
        }
    }

    /**
     * Turning voice off takes effect at once; turning it on goes through the modal to choose a
     * voice.
     */
    fun toggleVoiceFromPage() {
        if (voiceEnabled) {
            voiceEnabled = false; stopAllAudio(); saveVoice(); toast("已关闭语音播报", ToastKind.INFO)
        } else {
            openVoiceModal()
        }
    }
    /**
     * Starts with no selection, so the user must pick a voice again to confirm.
     */
    private fun openVoiceModal() {
        selectedVoiceId = ""
        voiceModalOpen = true
    }
    /**
     * Closing stops only preview audio and leaves score audio playing.
     */
    fun closeVoiceModal() { voiceModalOpen = false; if (audioMode == "preview") stopAllAudio() }
    /**
     * Cancel also turns voice off and saves that.
     */
    fun voiceCancel() { voiceEnabled = false; stopAllAudio(); saveVoice(); closeVoiceModal() }
    /**
     * Needs a configured list and a selection that is in it.
     */
    fun voiceConfirm() {
        if (voiceList.isEmpty()) { toast("未配置语音包", ToastKind.ERR); return }
        val id = selectedVoiceId
        if (voiceList.none { it.id == id }) { toast("请选择语音包", ToastKind.ERR); return }
        voiceEnabled = true; closeVoiceModal(); saveVoice(); toast("已开启播报", ToastKind.OK)
    }
    /**
     * The choice is saved as the voice version immediately, before confirmation, and previewed.
     */
    fun pickVoice(id: String) {
        selectedVoiceId = id; voiceVer = id; saveVoice()
        previewVoice(id, voiceList.firstOrNull { it.id == id }?.previewUrl)
    }
    /**
     * Preferences are keyed by room, so nothing is saved without one.
     */
    private fun saveVoice() { if (roomId.isNotEmpty()) store.saveVoice(roomId, voiceEnabled, voiceVer) }

    /**
     * Listeners are detached before release, so the old player no longer reaches onAudioFinish.
     */
    private fun releasePlayer() {
        player?.apply {
            setOnCompletionListener(null); setOnErrorListener(null); setOnPreparedListener(null)
            try { release() } catch (_: Exception) {}
        }
        player = null
    }

    // 记分语音与试听均用 MediaPlayer；prepareAsync 异步。
    private fun startPlayer(url: String, generation: Int) {
        // Each start releases the previous player; the listeners below act only while their
        // generation is current.
        releasePlayer()
        val mp = MediaPlayer()
        player = mp
        try {
            mp.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            mp.setOnPreparedListener { if (generation == audioGeneration) it.start() }
            mp.setOnCompletionListener { if (generation == audioGeneration) onAudioFinish(false) }
            mp.setOnErrorListener { _, _, _ -> if (generation == audioGeneration) onAudioFinish(true); true }
            mp.setDataSource(url); mp.prepareAsync()
        } catch (_: Exception) {
            // A setup failure posts the finish step to the handler instead of calling it within
            // this call.
            if (generation == audioGeneration) main.post { if (generation == audioGeneration) onAudioFinish(true) }
        }
    }

    /**
     * Bumps the generation, clears mode and preview, toasts only for a failed preview, then starts
     * the next queued score clip.
     */
    private fun onAudioFinish(failed: Boolean) {
        audioGeneration++
        releasePlayer()
        val wasPreview = audioMode == "preview"
        audioPlaying = false; audioMode = ""; previewId = ""
        if (wasPreview && failed) toast("试听失败", ToastKind.ERR)
        playNextAudio()
    }

    /**
     * A preview blocks the score queue until it ends.
     */
    private fun playNextAudio() {
        if (audioMode == "preview" || audioPlaying || audioQueue.isEmpty()) return
        val url = audioQueue.removeAt(0)
        audioPlaying = true
        audioMode = "score"
        startPlayer(url, ++audioGeneration)
    }

    // scoreAlert → 入队；范围仅 (0,201)；无版本时用首个语音包，否则 tts1
    private fun playScoreAudio(score: Double) {
        // Plays only for scores above 0 and below 201, e.g. 200 plays and 201 does not; the URL
        // ends in tts_ followed by fmt(score).
        if (!voiceEnabled || score.isNaN() || score <= 0 || score >= 201) return
        // Version order: saved voiceVer, else the first listed voice id, else "tts1".
        val ver = voiceVer.ifEmpty { voiceList.firstOrNull()?.id?.ifEmpty { "tts1" } ?: "tts1" }
        audioQueue.add("$VOICE_CDN_BASE/$ver/tts_${fmt(score)}.mp3")
        playNextAudio()
    }

    // 弹窗试听（独立于记分队列，抢占）
    private fun previewVoice(id: String, url: String?) {
        // A preview stops current audio and also drops the queued score clips.
        stopAllAudio()
        if (url == null) { toast("试听地址缺失", ToastKind.ERR); return }
        audioMode = "preview"; previewId = id
        startPlayer(url, ++audioGeneration)
    }

    /**
     * The generation bump makes callbacks from the released player do nothing.
     */
    private fun stopAllAudio() {
        audioGeneration++
        audioQueue = ArrayList(); audioPlaying = false; audioMode = ""; previewId = ""
        releasePlayer()
    }

    // ---------------- 实时（直连 OperatorSocket） ----------------

    private fun connectWS() {
        // Any previous socket is closed first; room and token are URL-encoded into the query.
        if (stopped) return
        ws?.close()
        val url = "$WS_BASE/ws/public/operator?roomId=${enc(roomId)}&playerToken=${enc(playerToken)}"
        ws = OperatorSocket(
            url,
            onOpen = { s ->
                setConn("")
                s.send(JSONObject().put("type","sync").put("roomId",roomId))
                if (wsEverOpened) {
                    // Only a reopen refreshes, because enterMain already fetched for the first
                    // connection.
                    fetchSnapshot(); refreshLogFeed(); refreshLogModalIfOpen()
                }
                wsEverOpened = true
            },
            onMessage = { text, s -> onWsMessage(text, s) },
            onClose = { code ->
                when (code) {
                    // 1000 and 4404 end the room; 4403 marks expiry and the socket keeps retrying;
                    // 4401 logs out. Reconnects are skipped for 1000, 4401 and 4404 or once
                    // stopped.
                    1000, 4404 -> { stopped = true; setConn("本房间已结束", true) }
                    4403 -> { handleAuthExpired(); setConn("房间授权已到期，尝试重连…", true) }
                    4401 -> handleTokenInvalid()
                }
            },
            shouldReconnect = { code -> !stopped && code !in listOf(1000,4401,4404) },
            onDisconnect = { code -> if (code != 4403) setConn("连接断开，正在重连…", true) },
        )
    }

    private fun onWsMessage(text: String, s: OperatorSocket) {
        // Unparsable messages are ignored. For "final", stopped is set before the payload is
        // applied, and the end banner is set afterwards so applyRoomState clearing the banner
        // cannot hide it.
        val m = try { JSONObject(text) } catch (_: Exception) { return }
        when (jsStr(m.v("type"))) {
            "ping" -> s.send(JSONObject().put("type","pong"))
            "update", "snapshot", "roomInfo", "liveConfigUpdated", "memberPosLabelUpdated",
            "memberRenamed", "roomRefresh" -> { fetchSnapshot(); refreshLogFeed(); refreshLogModalIfOpen() }
            "error" -> {
                // Error codes here: 4401, 401 and 403 end the session, 4403 marks expiry, 4404
                // ends the room, and others show the message.
                val code = m.v("code")?.let { num(it).toInt() }
                val msg = m.v("msg")?.let { jsStr(it) }?.takeIf { it.isNotEmpty() }
                when (code) {
                    4401, 401, 403 -> handleTokenInvalid()
                    4403 -> handleAuthExpired(msg)
                    4404 -> { stopped = true; setConn("本房间已结束", true) }
                    else -> toast(msg ?: "服务异常", ToastKind.ERR)
                }
            }
            "final" -> { stopped = true; m.v("payload")?.let { applyRoomState(it) }; setConn("本房间计分已结束", true) }
            "scoreAlert" -> {
                // The alert may sit in payload, data or the message itself; receiver and score
                // fall back to top-level fields.
                val data: Any = m.v("payload") ?: m.v("data") ?: m
                val alert = data as? JSONObject
                val recv = alert?.v("receiverId") ?: m.v("receiverId")
                val score = alert?.v("score") ?: m.v("score")
                // Voice plays only for alerts addressed to this operator, while the refresh runs
                // for every alert.
                if (me != null && recv?.let { jsStr(it) } == meKey()) playScoreAudio(num(score))
                fetchSnapshot(); refreshLogFeed(); refreshLogModalIfOpen()
            }
        }
    }

    // ---------------- 操作 ----------------

    private fun revertScore(logId: String) {
        // An expired room clears the mark at once, since no request runs.
        if (expired) { handleAuthExpired("房间授权已到期，无法退分"); reverting.remove(logId); return }
        viewModelScope.launch {
            // 无论结果如何都清除退分中标记
            try {
                val r = guarded { revertScoreCall(this@OperatorViewModel, logId) }
                if (r.isFailure) { toast("网络异常，请重试", ToastKind.ERR); return@launch }
                val res = r.getOrNull()
                // On success paging is reset and the list reloaded from the top, so the reverted
                // row and totals update.
                if (res != null && res.ok) { toast("退分成功", ToastKind.OK); logPage = 1; logHasMore = true; logList = emptyList(); loadLogList(true); fetchSnapshot(); refreshLogFeed() }
                else if (!handleAuthErr(res)) toast(res?.msg ?: "退分失败", ToastKind.ERR)
            } finally {
                reverting.remove(logId)
            }
        }
    }

    /**
     * Encodes as form data, so a space becomes "+".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Back in the foreground with a live room: refresh now, then reopen an existing socket at once
     * or create one if none exists.
     */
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
                if (w != null) w.reconnect(0) else connectWS()
            }
        }
    }
    /**
     * Only pauses the poll's work; the socket stays as it is.
     */
    fun onBackground() {
        visible = false
    }

    /**
     * Refreshes snapshot and feed on focus, without touching the socket or the log modal.
     */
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
        // Closes only the topmost layer per press, in this order.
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
        "$SPECTATOR_BASE/spectator/${enc(roomId)}?ui=0&seatPreview=1"

    /**
     * Closes the keyboard and reloads the spectator page each time the panel opens.
     */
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

    /**
     * Clearing the URL drops the page when the panel closes.
     */
    fun closeSeats() {
        seatOpen = false
        seatUrl = ""
    }

    /**
     * Dragging needs a live room, an open panel, no save in progress and a room that is not
     * expired.
     */
    private fun updateSeatDragAllowed() {
        seatDragAllowed = !stopped && seatOpen && !seatSorting && !expired
    }

    /**
     * Recomputes first, because expired or stopped may change without this flag being updated.
     */
    fun canStartSeatDrag(): Boolean {
        updateSeatDragAllowed()
        return seatDragAllowed
    }

    /**
     * Builds the seat order: seats 1 to 4 from slotMembers, empty seats filled from members'
     * posIdx, then the rest appended. E.g. slots [a, null, b], with c at posIdx 2 and d without a
     * seat, give [a, c, b, "", d].
     */
    private fun sortableMemberIds(): MutableList<String> {
        // seats/变更里的成员项可能是 id 字符串，也可能是成员对象。
        fun idOfAny(v: Any?): String = when (v) {
            null, JSONObject.NULL -> ""
            is String, is Number -> jsStr(v)
            is JSONObject -> jsStr(v.v("id"))
            else -> jsStr(v)
        }

        val room = roomInfo ?: JSONObject()
        // Board, watching and watcher members are left out, but slotMembers entries are taken as
        // given.
        val members = (room.pick("members") as? JSONArray)?.objects()?.filterNotNull().orEmpty().filter {
            !truthy(it.v("isBoard")) && !truthy(it.v("watching")) && !truthy(it.v("isWatcher"))
        }
        // The first four entries are always the four seats, with "" for an empty one.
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
            val pos = num(m.v("posIdx")).orZero()
            if (!placed.contains(id) && pos >= 1.0 && pos <= 4.0 && pos == floor(pos)) {
                val idx = pos.toInt() - 1
                if (out[idx].isEmpty()) {
                    out[idx] = id
                    placed.add(id)
                }
            }
        }
        members.mapNotNull { m ->
            idOfAny(m).let { id -> if (id.isNotEmpty() && !placed.contains(id)) id else null }
        }.forEach { out.add(it) }
        return out
    }

    /**
     * Ignored during a save, when the room is stopped, closed or expired, when no token is held,
     * or when both ids are the same.
     */
    fun saveMemberSwap(fromId: String, toId: String) {
        if (seatSorting || stopped || !seatOpen || expired || playerToken.isEmpty() || fromId == toId) return
        val order = sortableMemberIds()
        val fromIdx = order.indexOf(fromId)
        val toIdx = order.indexOf(toId)
        // An id not found in the current order means the data changed, so the snapshot is
        // refetched instead.
        if (fromIdx < 0 || toIdx < 0) {
            toast("位置数据已更新，请重试", ToastKind.ERR)
            fetchSnapshot()
            return
        }
        // Swaps in place, e.g. [a, c, b, "", d] swapping a and d becomes [d, c, b, "", a].
        order[fromIdx] = order[toIdx].also { order[toIdx] = order[fromIdx] }
        // Locks dragging until the save finishes.
        seatSorting = true
        updateSeatDragAllowed()
        seatErr = ""
        seatTip = "正在保存位置并同步…"
        // A session change, such as a logout, makes the result be ignored.
        val session = snapshotSession
        viewModelScope.launch {
            try {
                guarded {
                    // The whole order is sent as memberIds, with empty seats as "":
                    // ["a","","b","c"] goes out as that list.
                    sortMembersCall(this@OperatorViewModel, order)
                }.let { res ->
                    if (session != snapshotSession) return@launch
                    // A non-ok result goes through auth handling before showing the seat error.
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
                // Refetches after the save, whatever its result, so seats match the server; stale
                // sessions and handled auth errors return before this.
                fetchSnapshot()
            } finally {
                // After a session change clearSession has already reset the seat state, so it is
                // left alone.
                if (session == snapshotSession) {
                    seatSorting = false
                    updateSeatDragAllowed()
                    seatTip = SEAT_HINT
                }
            }
        }
    }

    /**
     * Removes every pending timer and the poll, closes the socket and releases audio.
     */
    override fun onCleared() {
        main.removeCallbacksAndMessages(null)
        ws?.close()
        releasePlayer()
    }

    /** 快照请求描述：会话号 + token + 房间号，dirty 标记需重新拉取。 */
    internal class SnapshotRequest(val session: Int, val token: String, val roomId: String) {
        /**
         * Set by fetchSnapshot when another fetch is asked for while this request is in flight.
         */
        var dirty = false
    }

    /**
     * SEAT_HINT is the default seat tip, restored after each save.
     */
    companion object {
        const val SEAT_HINT = "按住投屏中的任意玩家卡片拖到目标卡片，松手自动保存。"
    }
}

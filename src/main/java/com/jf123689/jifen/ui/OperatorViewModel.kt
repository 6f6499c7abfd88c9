package com.jf123689.jifen.ui

import android.app.Application
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.AndroidViewModel
import com.jf123689.jifen.data.OperatorSocket
import com.jf123689.jifen.data.Store
import org.json.JSONObject

/**
 * 操作端 UI 状态：状态持有 + 对 data 层的编排。
 */
class OperatorViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * This must be declared before loginRoom and loginAccount, because their initial values are
     * read from it.
     */
    private val store = Store(app)
    /**
     * Timers and the poll are posted to this main-thread handler, so their callbacks run on the
     * main thread alongside the Compose state writes.
     */
    private val main = Handler(Looper.getMainLooper())

    // ===== 根屏 =====
    var screen by mutableStateOf(Screen.LOGIN)

    // ===== 登录 =====
    var loginRoom by mutableStateOf(store.lastRoomId)
    var loginAccount by mutableStateOf(store.lastLoginId)
    var loginErr by mutableStateOf("")
    var loginBusy by mutableStateOf(false)
    /** 登录页自动聚焦信号：需要聚焦时自增。 */
    var loginFocusTick by mutableStateOf(0)

    // ===== 房间 / 数据 =====
    internal var roomId = ""
    internal var playerToken = ""
    private var me: JSONObject? = null
    var roomInfo by mutableStateOf<JSONObject?>(null); private set
    var roomView by mutableStateOf<RoomView?>(null); private set
    /** 已渲染日志流快照。 */
    var feed by mutableStateOf<List<JSONObject>>(emptyList()); private set
    private var feedSeq = 0
    /** 成员映射（id → 成员信息）。 */
    private var membersById: Map<String, JSONObject> = emptyMap()
    private var scorePresets = listOf<Double>()
    private var boardScorePresets = listOf<Double>()
    var expired by mutableStateOf(false); private set
    private var expToastAt = 0L
    var toastMsg by mutableStateOf(""); private set
    var toastKind by mutableStateOf(ToastKind.INFO); private set
    var toastShow by mutableStateOf(false); private set
    var awardMsg by mutableStateOf(""); private set
    var awardShow by mutableStateOf(false); private set
    var awardAnchorSelf by mutableStateOf(false); private set
    var hasSelfTip by mutableStateOf(false); private set
    /** 连接状态文案与错误态。 */
    var connText by mutableStateOf(""); private set
    var connErr by mutableStateOf(false); private set
    var connShow by mutableStateOf(false); private set
    /** 确认弹窗请求。 */
    var confirm by mutableStateOf<ConfirmReq?>(null)
    private var lastScores = hashMapOf<String, Double>()
    private val displayed = mutableStateMapOf<String, Double>()
    private var baselines = hashMapOf<String, Any>()
    private var floatQueue = ArrayList<List<FloatItem>>()
    private var floatTimer: Runnable? = null
    private var floatBusy = false
    private var floatGeneration = 0
    private val floats = mutableStateListOf<ScoreFloat>()
    private val slides = mutableStateMapOf<String, Slide>()
    private val slideTimers = hashMapOf<String, Runnable>()
    private var floatSeq = 0L
    /** 定位锚点（id → Rect）。 */
    private val anchors = mutableStateMapOf<String, Rect>()
    /** 玩家区的窗口坐标。 */
    private var playersRect by mutableStateOf(Rect.Zero)
    /** 自己卡片的窗口坐标。 */
    private var selfCardRect by mutableStateOf(Rect.Zero)
    private var snapshotRequest: SnapshotRequest? = null
    private var snapshotGeneration = 0
    private var snapshotSession = 0

    // ===== 计分板 / 配额 =====
    private var boardOn = false
    private var boardScore = 0.0
    private var quotaEnabled = false

    // ===== 防封 =====
    private var antiBanOn = false
    private var antiBanSec = 5
    private var abTimer: Runnable? = null
    var abHidden by mutableStateOf(false); private set

    // ===== 数字键盘 =====
    var kbdOpen by mutableStateOf(false); private set
    var kbdTarget by mutableStateOf<String?>(null); private set
    var kbdBuf by mutableStateOf(""); private set
    var kbdPresets by mutableStateOf<List<Double>>(emptyList()); private set

    // ===== 改名 =====
    var renameOpen by mutableStateOf(false); private set
    var renameText by mutableStateOf("")
    var renameErr by mutableStateOf(""); private set
    var renameSaving by mutableStateOf(false); private set

    // ===== 日志弹窗 =====
    var logOpen by mutableStateOf(false); private set
    var logList by mutableStateOf<List<JSONObject>>(emptyList()); private set
    /**
     * This placeholder shows until the first log load replaces it.
     */
    var logEmptyText by mutableStateOf("加载中…"); private set
    var logTotal by mutableStateOf("0"); private set
    var logMoreShow by mutableStateOf(false); private set
    var logNomoreShow by mutableStateOf(false); private set
    var logMyOnly by mutableStateOf(false); private set
    var logFilterOpen by mutableStateOf(false); private set
    var logFilterActive by mutableStateOf(false); private set
    var logFromId by mutableStateOf("")
    var logTargetId by mutableStateOf("")
    var logLowInput by mutableStateOf("")
    var logHighInput by mutableStateOf("")
    private val reverting = mutableStateMapOf<String, Boolean>()
    /**
     * Paging starts at page 1, not 0.
     */
    private var logPage = 1
    private var logCursor = ""
    private var logScoreLow = ""
    private var logScoreHigh = ""
    private var logHasMore = true

    // ===== 语音 =====
    var voiceEnabled by mutableStateOf(false); private set
    var voiceList by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var voiceModalOpen by mutableStateOf(false); private set
    var selectedVoiceId by mutableStateOf(""); private set
    var previewId by mutableStateOf(""); private set
    private var voiceVer = ""
    private var audioQueue = ArrayList<String>()
    private var audioMode = ""
    private var audioPlaying = false
    private var audioGeneration = 0
    private var player: MediaPlayer? = null

    // ===== 座位 =====
    var seatOpen by mutableStateOf(false); private set
    var seatUrl by mutableStateOf(""); private set
    var seatErr by mutableStateOf(""); private set
    var seatTip by mutableStateOf(SEAT_HINT); private set
    var seatLoading by mutableStateOf(true); private set
    var seatReloadTick by mutableStateOf(0); private set
    /**
     * Volatile makes a write from one thread visible to reads on other threads without locking.
     */
    @Volatile private var seatDragAllowed = false
    @Volatile private var seatSorting = false

    private var visible = true

    // ===== 定时器 =====
    private var toastTimer: Runnable? = null
    private var awardTimer: Runnable? = null
    // ===== 信息流/自动刷新相关 =====
    private var logSeq = 0
    /** 日志是否正在加载。 */
    private var logLoading = false
    /** 静默刷新上次是否失败。 */
    private var logRefreshFailed = false
    private var submitting = false

    // ===== WebSocket =====
    private var ws: OperatorSocket? = null
    private var wsEverOpened = false
    private var stopped = false
    // 20s 兜底轮询：刷新日志流与已打开的日志弹窗
    private val poll = object : Runnable {
        override fun run() {
            // Refreshes happen only while not stopped, a token is present and the screen is
            // visible. Before login the token is empty, so the poll does nothing.
            if (!stopped && playerToken.isNotEmpty() && visible) { refreshLogFeed(); refreshLogModalIfOpen() }
            // The poll always reposts itself every 20 seconds, even when the check above skips the
            // work. Nothing shown removes it, so it keeps running on the main looper for as long
            // as the looper runs.
            main.postDelayed(this, 20_000)
        }
    }
    /**
     * The first poll fires 20 seconds after construction, not immediately.
     */
    init { main.postDelayed(poll, 20_000) }

    /**
     * Init blocks and property initializers run in declaration order, so store and every state
     * field above are ready before the session is restored here.
     */
    init {
        val s = store.loadSession()
        if (s != null) {
            roomId = s.roomId; loginRoom = s.roomId
            loadVoicePrefs()
            playerToken = s.playerToken; me = s.me
            enterMain()
        } else {
            // With no saved session the token stays empty and the login page is asked for focus.
            // Only a change in the value matters, so each request increments it.
            loginFocusTick++
        }
    }

    /** 快照请求描述：会话号 + token + 房间号，dirty 标记需重新拉取。 */
    private class SnapshotRequest(val session: Int, val token: String, val roomId: String) {
        /**
         * The request is kept instead of replaced; this flag records that a new fetch is needed
         * while this one is outstanding.
         */
        var dirty = false
    }

    companion object {
        const val SEAT_HINT = "按住投屏中的任意玩家卡片拖到目标卡片，松手自动保存。"
    }
}

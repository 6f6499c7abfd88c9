package com.jf123689.jifen.ui

import android.app.Application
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
import com.jf123689.jifen.data.ApiRes
import com.jf123689.jifen.data.OperatorSocket
import com.jf123689.jifen.data.Store
import com.jf123689.jifen.data.jsStr
import com.jf123689.jifen.data.v
import org.json.JSONException
import org.json.JSONObject

class OperatorViewModel(application: Application) : AndroidViewModel(application) {
    private val main = Handler(Looper.getMainLooper())
    private val store = Store(application)
    private var ws: OperatorSocket? = null
    private var stopped = false

    lateinit var roomId: String
        private set
    lateinit var playerToken: String
        private set
    private var me: JSONObject? = null

    private var toastTimer: Runnable? = null
    private var awardTimer: Runnable? = null
    private var expToastAt = 0L

    val displayed: SnapshotStateMap<String, Double> = mutableStateMapOf()
    val floats: SnapshotStateList<ScoreFloat> = mutableStateListOf()
    val slides: SnapshotStateMap<String, Slide> = mutableStateMapOf()
    val anchors: SnapshotStateMap<String, Rect> = mutableStateMapOf()
    private var playersRectState by mutableStateOf(Rect.Zero)
    var playersRect: Rect
        get() = playersRectState
        set(value) {
            playersRectState = value
        }

    private var selfCardRectState by mutableStateOf(Rect.Zero)
    var selfCardRect: Rect
        get() = selfCardRectState
        set(value) {
            selfCardRectState = value
        }

    private var abHiddenState by mutableStateOf(false)
    var abHidden: Boolean
        get() = abHiddenState
        private set(value) {
            abHiddenState = value
        }

    private var feedSeq = 0
    private var kbdOpenState by mutableStateOf(false)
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

    private var renameOpenState by mutableStateOf(false)
    var renameOpen: Boolean
        get() = renameOpenState
        private set(value) {
            renameOpenState = value
        }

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

    private var renameSavingState by mutableStateOf(false)
    var renameSaving: Boolean
        get() = renameSavingState
        private set(value) {
            renameSavingState = value
        }

    private var logOpenState by mutableStateOf(false)
    var logOpen: Boolean
        get() = logOpenState
        private set(value) {
            logOpenState = value
        }

    private var logSeq = 0
    private var logLoading = false
    private var logRefreshFailed = false
    private var logListState by mutableStateOf(emptyList<JSONObject>())
    var logList: List<JSONObject>
        get() = logListState
        private set(value) {
            logListState = value
        }

    private var logEmptyTextState by mutableStateOf("加载中…")
    var logEmptyText: String
        get() = logEmptyTextState
        private set(value) {
            logEmptyTextState = value
        }

    private var logTotalState by mutableStateOf("0")
    var logTotal: String
        get() = logTotalState
        private set(value) {
            logTotalState = value
        }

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

    private var logMyOnlyState by mutableStateOf(true)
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

    private var logFilterActiveState by mutableStateOf(false)
    var logFilterActive: Boolean
        get() = logFilterActiveState
        private set(value) {
            logFilterActiveState = value
        }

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

    internal var snapshotRequest: SnapshotRequest? = null
    private var snapshotSession = 0

    val reverting: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    private var voiceEnabledState by mutableStateOf(false)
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

    private var selectedVoiceIdState by mutableStateOf("")
    var selectedVoiceId: String
        get() = selectedVoiceIdState
        private set(value) {
            selectedVoiceIdState = value
        }

    private var previewIdState by mutableStateOf<String?>(null)
    var previewId: String?
        get() = previewIdState
        private set(value) {
            previewIdState = value
        }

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

    private var seatTipState by mutableStateOf("按住投屏中的任意玩家卡片拖到目标卡片，松手自动保存。")
    var seatTip: String
        get() = seatTipState
        private set(value) {
            seatTipState = value
        }

    private var seatLoadingState by mutableStateOf(false)
    var seatLoading: Boolean
        get() = seatLoadingState
        set(value) {
            seatLoadingState = value
        }

    private var seatReloadTickState by mutableStateOf(0)
    var seatReloadTick: Int
        get() = seatReloadTickState
        private set(value) {
            seatReloadTickState = value
        }

    /**
     * Volatile so a write is seen by other threads without locking; only this class can write
     * these flags.
     */
    @Volatile
    var seatSorting = false
        private set
    @Volatile
    var seatDragAllowed = false
        private set

    /**
     * Mirrors browser setTimeout: the block runs on the main looper after ms, and the returned
     * Runnable is the handle for clearTimeout.
     */
    private fun setTimeout(ms: Long, block: () -> Unit): Runnable {
        val runnable = Runnable { block() }
        main.postDelayed(runnable, ms)
        return runnable
    }

    /**
     * A null handle is a no-op, so timers that were never started can be cleared.
     */
    private fun clearTimeout(runnable: Runnable?) {
        if (runnable != null) main.removeCallbacks(runnable)
    }

    fun toast(msg: String, kind: ToastKind = ToastKind.INFO) {
        toastMsg = msg
        toastKind = kind
        toastShow = true
        // Cancel the previous hide first, or it would cut a newer toast short before its own 1800
        // ms.
        clearTimeout(toastTimer)
        toastTimer = setTimeout(1800) { toastShow = false }
    }

    private fun showAwardTip(msg: String, anchorSelf: Boolean) {
        awardMsg = msg
        awardAnchorSelf = anchorSelf
        hasSelfTip = anchorSelf
        awardShow = true
        // Same as toast: only the latest tip's timer may hide it, and hiding also clears
        // hasSelfTip.
        clearTimeout(awardTimer)
        awardTimer = setTimeout(1800) {
            awardShow = false
            hasSelfTip = false
        }
    }

    private fun setConn(text: String, err: Boolean = false) {
        // An empty text hides the line but keeps the previous text and error flag.
        if (text.isEmpty()) {
            connShow = false
            return
        }
        connText = text
        connErr = err
        connShow = true
    }

    // Key of the logged-in player, or a sentinel when nobody is logged in.
    private fun meKey(): String = me?.v("id")?.jsStr() ?: "\u0000none"

    // An empty id becomes "undefined" when the field is missing and "" when it is present.
    private fun idOf(m: JSONObject): String = m.v("id").jsStr().ifEmpty {
        if (m.v("id") == null) "undefined" else ""
    }

    /**
     * Returns true when the code was handled here, so the caller should not treat the reply
     * further; a null reply or any other code returns false.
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

            // Marks the session stopped and shows a lasting error line, but leaves the socket open
            // and the session stored.
            4404 -> {
                stopped = true
                setConn("房间不存在或已结束", true)
                true
            }

            // A rate limit only shows a toast; state is untouched, so the user can retry.
            429 -> {
                toast("操作过于频繁，稍后重试", ToastKind.ERR)
                true
            }

            else -> false
        }
    }

    private fun handleTokenInvalid() {
        // Set stopped before closing the socket so nothing treats the close as a drop to recover
        // from.
        stopped = true
        ws?.close()
        ws = null
        // Runs before the toast so session state is already gone when the login screen appears.
        clearSession()
        toast("登录已失效，请重新输入登录账号", ToastKind.ERR)
        // The delay lets the toast show before the screen switches; the runnable is not kept, so
        // it cannot be cancelled.
        setTimeout(400) { showLogin() }
    }

    private fun handleAuthExpired(msg: String? = null) {
        // Set on every call, even when the toast is throttled.
        expired = true
        // uptimeMillis is monotonic, so changing the wall clock cannot skip or repeat the
        // throttle.
        val now = SystemClock.uptimeMillis()
        // At most one toast per 3 seconds: calls at 0 ms and 2000 ms give one toast, and a call at
        // 3500 ms gives a second. A gap of exactly 3000 ms stays silent because the test is
        // strict.
        if (now - expToastAt > 3_000) {
            expToastAt = now
            toast(msg ?: "房间授权已到期，无法操作", ToastKind.ERR)
        }
    }

    private fun showLogin() {
        screen = Screen.LOGIN
        // The counter changes even when the login screen is already shown, so observers can react
        // a second time.
        loginFocusTick += 1
    }

    @Throws(JSONException::class)
    private fun saveSession() {
        // Nothing is saved while no player is logged in; JSON errors from the store reach the
        // caller.
        me?.let { store.saveSession(roomId, playerToken, it) }
    }

    private fun clearSession() {
        // Bumping snapshotSession, feedSeq and logSeq makes any value captured before this call
        // differ from the current one.
        snapshotSession++
        snapshotRequest = null
        // Seat state is reset together with the session, and the tip goes back to its starting
        // text.
        closeSeats()
        seatSorting = false
        seatTipState = "按住投屏中的任意玩家卡片拖到目标卡片，松手自动保存。"
        resetScoreFloats()
        feedSeq++
        logSeq++
        logLoading = false
        logRefreshFailed = false
        feed = emptyList()
        logList = emptyList()
        // playerToken becomes empty rather than unset, so later reads of the lateinit do not
        // throw; roomId keeps its value.
        playerToken = ""
        me = null
        // The stored session is cleared last, after all in-memory state.
        store.clearSession()
    }
}

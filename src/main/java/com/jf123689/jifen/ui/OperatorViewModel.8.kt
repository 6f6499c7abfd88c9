package com.jf123689.jifen.ui

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jf123689.jifen.data.OperatorSocket
import com.jf123689.jifen.data.Store
import com.jf123689.jifen.data.fmt
import com.jf123689.jifen.data.jsStr
import com.jf123689.jifen.data.num
import com.jf123689.jifen.data.v
import kotlinx.coroutines.launch
import org.json.JSONObject

class OperatorViewModel(app: Application) : AndroidViewModel(app) {

    val reverting = mutableStateMapOf<String, Boolean>()

    private val store = Store(app)

    // 房间 + 动态凭证
    private var roomId: String = ""
    private var playerToken: String = ""

    // 实时
    private var ws: OperatorSocket? = null
    private var stopped = false
    private var wsEverOpened = false
    private val main = Handler(Looper.getMainLooper())

    // 记分语音（独立于试听）
    private var voiceVer: String = ""
    private var audioQueue = ArrayList<String>()       // 播放队列
    private var audioPlaying = false

    // 语音模块（原生 MediaPlayer）
    // audioMode: "score"=记分语音队列，"preview"=弹窗试听；互斥停对方
    private var audioMode: String = ""      // "" / "score" / "preview"
    private var audioGeneration = 0          // 停止/结束递增；旧完成回调忽略，避免串台
    private var player: android.media.MediaPlayer? = null

    // 日志分页
    private var logPage = 1
    private var logHasMore = true

    // 当前账号快照
    private var me: JSONObject? = null

    fun toggleVoiceFromPage() {
        if (voiceEnabled) {
            voiceEnabled = false; stopAllAudio(); saveVoice(); toast("已关闭语音播报", ToastKind.INFO)
        } else {
            openVoiceModal()
        }
    }
    private fun openVoiceModal() {
        selectedVoiceId = ""
        voiceModalOpen = true
    }
    /**
     * Closing the dialog stops only a preview, never score playback.
     */
    fun closeVoiceModal() { voiceModalOpen = false; if (audioMode == "preview") stopAllAudio() }
    fun voiceCancel() { voiceEnabled = false; stopAllAudio(); saveVoice(); closeVoiceModal() }
    fun voiceConfirm() {
        if (voiceList.isEmpty()) { toast("未配置语音包", ToastKind.ERR); return }
        val id = selectedVoiceId
        if (voiceList.none { it.id == id }) { toast("请选择语音包", ToastKind.ERR); return }
        voiceEnabled = true; closeVoiceModal(); saveVoice(); toast("已开启播报", ToastKind.OK)
    }
    fun pickVoice(id: String) {
        // The choice is stored right away, before voiceConfirm.
        selectedVoiceId = id; voiceVer = id; saveVoice()
        previewVoice(id, voiceList.firstOrNull { it.id == id }?.previewUrl)
    }
    /**
     * No-op until roomId is set.
     */
    private fun saveVoice() { if (roomId.isNotEmpty()) store.saveVoice(roomId, voiceEnabled, voiceVer) }

    private fun releasePlayer() {
        player?.apply {
            // Listeners are cleared before release so the old player cannot fire callbacks.
            // Release errors are swallowed.
            setOnCompletionListener(null); setOnErrorListener(null); setOnPreparedListener(null)
            try { release() } catch (_: Exception) {}
        }
        player = null
    }

    // 记分语音与试听均用 MediaPlayer；prepareAsync 异步。
    private fun startPlayer(url: String, generation: Int) {
        releasePlayer()
        val mp = android.media.MediaPlayer()
        player = mp
        try {
            mp.setAudioAttributes(android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH).build())
            // The generation check stops callbacks from a superseded or released player from
            // starting playback or advancing the queue.
            mp.setOnPreparedListener { if (generation == audioGeneration) it.start() }
            mp.setOnCompletionListener { if (generation == audioGeneration) onAudioFinish(false) }
            mp.setOnErrorListener { _, _, _ -> if (generation == audioGeneration) onAudioFinish(true); true }
            mp.setDataSource(url); mp.prepareAsync()
        } catch (_: Exception) {
            // Posted rather than called directly so onAudioFinish does not re-enter playNextAudio
            // from inside startPlayer. The check is repeated because stopAllAudio may run before
            // the post executes.
            if (generation == audioGeneration) main.post { if (generation == audioGeneration) onAudioFinish(true) }
        }
    }

    private fun onAudioFinish(failed: Boolean) {
        // Bumped first so any later callback from this player is ignored.
        audioGeneration++
        releasePlayer()
        val wasPreview = audioMode == "preview"
        audioPlaying = false; audioMode = ""; previewId = ""
        if (wasPreview && failed) toast("试听失败", ToastKind.ERR)
        playNextAudio()
    }

    private fun playNextAudio() {
        // A preview holds the player. Score clips queued meanwhile start once the preview finishes
        // and onAudioFinish clears audioMode.
        if (audioMode == "preview" || audioPlaying || audioQueue.isEmpty()) return
        val url = audioQueue.removeAt(0)
        audioPlaying = true
        audioMode = "score"
        startPlayer(url, ++audioGeneration)
    }

    // scoreAlert → 入队；范围仅 (0,201)；无版本时用首个语音包，否则 tts1
    private fun playScoreAudio(score: Double) {
        // The NaN check is needed because comparisons with NaN are always false, so NaN would
        // otherwise pass both bounds. Only scores strictly between 0 and 201 are queued.
        if (!voiceEnabled || score.isNaN() || score <= 0 || score >= 201) return
        // Fallback order is voiceVer, then the first pack's id, then "tts1". "tts1" is used when
        // the list is empty or that id is empty.
        val ver = voiceVer.ifEmpty { voiceList.firstOrNull()?.id?.ifEmpty { "tts1" } ?: "tts1" }
        audioQueue.add("https://cdn.scoring.example/$ver/tts_${fmt(score)}.mp3")
        playNextAudio()
    }

    // 弹窗试听（独立于记分队列，抢占）
    private fun previewVoice(id: String, url: String?) {
        stopAllAudio()
        if (url == null) { toast("试听地址缺失", ToastKind.ERR); return }
        audioMode = "preview"; previewId = id
        startPlayer(url, ++audioGeneration)
    }

    private fun stopAllAudio() {
        audioGeneration++
        audioQueue = ArrayList(); audioPlaying = false; audioMode = ""; previewId = ""
        releasePlayer()
    }

    // ---------------- 实时（直连 OperatorSocket） ----------------

    private fun connectWS() {
        if (stopped) return
        ws?.close()
        val url = "wss://api.scoring.example/ws/public/operator?roomId=${enc(roomId)}&playerToken=${enc(playerToken)}"
        ws = OperatorSocket(
            url,
            onOpen = { s ->
                setConn("")
                s.send(JSONObject().put("type","sync").put("roomId",roomId))
                if (wsEverOpened) {
                    fetchSnapshot(); refreshLogFeed(); refreshLogModalIfOpen()
                }
                wsEverOpened = true
            },
            onMessage = { text, s -> onWsMessage(text, s) },
            onClose = { code ->
                when (code) {
                    // Setting stopped blocks further connectWS calls and reconnects.
                    1000, 4404 -> { stopped = true; setConn("本房间已结束", true) }
                    4403 -> { handleAuthExpired(); setConn("房间授权已到期，尝试重连…", true) }
                    4401 -> handleTokenInvalid()
                }
            },
            shouldReconnect = { code -> !stopped && code !in listOf(1000,4401,4404) },
            onReconnect = { code -> if (code != 4403) setConn("连接断开，正在重连…", true) },
        )
    }

    private fun onWsMessage(text: String, s: OperatorSocket) {
        // Frames that are not valid JSON are dropped.
        val m = try { JSONObject(text) } catch (_: Exception) { return }
        when (m.v("type")?.jsStr()) {
            "ping" -> s.send(JSONObject().put("type","pong"))
            "update", "snapshot", "roomInfo", "liveConfigUpdated", "memberPosLabelUpdated",
            "memberRenamed", "roomRefresh" -> { fetchSnapshot(); refreshLogFeed(); refreshLogModalIfOpen() }
            "error" -> {
                val code = m.v("code")?.num()?.toInt()
                val msg = m.v("msg")?.jsStr()?.takeIf { it.isNotEmpty() }
                when (code) {
                    4401, 401, 403 -> handleTokenInvalid()
                    4403 -> handleAuthExpired(msg)
                    4404 -> { stopped = true; setConn("本房间已结束", true) }
                    else -> toast(msg ?: "服务异常", ToastKind.ERR)
                }
            }
            "final" -> { stopped = true; m.v("payload")?.let { applyRoomState(it) }; setConn("本房间计分已结束", true) }
            "scoreAlert" -> {
                // The alert may sit under payload, under data, or at the top level. Each field
                // falls back to the top-level message.
                val data: Any = m.v("payload") ?: m.v("data") ?: m
                val alert = data as? JSONObject
                val recv = alert?.v("receiverId") ?: m.v("receiverId")
                val score = alert?.v("score") ?: m.v("score")
                val me_ = me
                // Audio plays only for alerts addressed to this account, but every alert refreshes
                // the views.
                if (me_ != null && recv?.jsStr() == meKey()) playScoreAudio(score.num())
                fetchSnapshot(); refreshLogFeed(); refreshLogModalIfOpen()
            }
        }
    }

    // ---------------- 操作 ----------------

    private fun revertScore(logId: String) {
        // The marker is cleared here because the launch that would clear it never runs.
        if (expired) { handleAuthExpired("房间授权已到期，无法退分"); reverting.remove(logId); return }
        viewModelScope.launch {
            // 无论结果如何都清除退分中标记
            try {
                val r = guarded { revertR(logId) }
                if (r.isFailure) { toast("网络异常，请重试", ToastKind.ERR); return@launch }
                val res = r.getOrNull()
                // Paging resets to page 1 before the reload, so the list is rebuilt from scratch.
                if (res != null && res.ok) { toast("退分成功", ToastKind.OK); logPage = 1; logHasMore = true; logList = emptyList(); loadLogList(true); fetchSnapshot(); refreshLogFeed() }
                else if (!handleAuthErr(res)) toast(res?.msg ?: "退分失败", ToastKind.ERR)
            } finally {
                reverting.remove(logId)
            }
        }
    }

}

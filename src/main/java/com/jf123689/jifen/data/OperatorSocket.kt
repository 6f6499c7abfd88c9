/*
 * Keeps one operator WebSocket alive. It connects on construction and, once the socket opens,
 * sends a JSON ping at a fixed interval. After a close or failure it reconnects with a delay that
 * starts at 1000 ms, doubles each time and is capped at maxBackoff. OkHttp callbacks are posted to
 * the main looper and ignored unless their socket is still the current one, so a replaced
 * connection cannot change state. close() stops pings and blocks reconnects, while
 * reconnect(delay) lifts that block, cancels the current socket and schedules a fresh connect.
 */
package com.jf123689.jifen.data

import android.os.Handler
import android.os.Looper
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * 操作者 WebSocket 长连接：建连 / 定时 ping / 断线指数退避
 * 重连。OkHttp 回调不在主线程，统一 post 回主线程。
 */
class OperatorSocket(
    private val url: String,
    private val heartbeatInterval: Long = 25000,
    private val maxBackoff: Long = 30000,
    private val onOpen: (OperatorSocket) -> Unit,
    private val onMessage: (String, OperatorSocket) -> Unit,
    private val onClose: (code: Int) -> Unit,
    private val shouldReconnect: (code: Int?) -> Boolean,
    private val onDisconnect: (code: Int?) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    private var socket: WebSocket? = null
    private var open = false
    private var manuallyClosed = false
    /**
     * Next automatic reconnect delay in ms; reset to 1000 on every successful open.
     */
    private var backoff = 1000L
    /**
     * Non-null while a reconnect is queued, which keeps scheduleReconnect from queuing a second
     * one.
     */
    private var reconnectTask: Runnable? = null

    /**
     * Re-posts itself after each ping, so it repeats until stopHeartbeat removes the pending run.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            send(JSONObject().put("type", "ping").put("t", System.currentTimeMillis()))
            main.postDelayed(this, heartbeatInterval)
        }
    }

    init {
        connect()
    }

    /**
     * The socket is assigned in connect() before onOpen arrives, so both the reference and the
     * flag are checked.
     */
    val isOpen: Boolean get() = socket != null && open

    fun send(payload: JSONObject): Boolean {
        val ws = socket ?: return false
        if (!open) return false
        return ws.send(payload.toString())
    }

    private fun clearReconnect() {
        reconnectTask?.let { main.removeCallbacks(it) }
        reconnectTask = null
    }

    private fun stopHeartbeat() {
        main.removeCallbacks(heartbeat)
    }

    /**
     * Calls onDisconnect and then queues at most one reconnect. With the default cap the delays go
     * 1000, 2000, 4000, 8000, 16000, then 30000 because 32000 is capped; an explicit delay does
     * not advance the backoff.
     */
    private fun scheduleReconnect(code: Int?, delayOverride: Long? = null) {
        if (manuallyClosed || !shouldReconnect(code) || reconnectTask != null) return
        val delay = delayOverride ?: backoff
        onDisconnect(code)
        val task = Runnable {
            // Clears the reference first so a failure of the new connection can schedule another
            // retry.
            reconnectTask = null
            if (!manuallyClosed) connect()
        }
        reconnectTask = task
        main.postDelayed(task, delay)
        if (delayOverride == null) {
            backoff = minOf(backoff * 2, maxBackoff)
        }
    }

    private fun connect() {
        if (manuallyClosed) return
        clearReconnect()
        val request = Request.Builder().url(url).build()
        // Each callback captures the socket it belongs to, so events from a socket that has since
        // been replaced are dropped.
        lateinit var created: WebSocket
        created = Api.client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                main.post {
                    if (socket !== created) return@post
                    open = true
                    backoff = 1000L
                    // Removes any pending ping first so two heartbeat chains never run.
                    stopHeartbeat()
                    if (heartbeatInterval > 0) main.postDelayed(heartbeat, heartbeatInterval)
                    this@OperatorSocket.onOpen(this@OperatorSocket)
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                main.post {
                    if (socket !== created) return@post
                    this@OperatorSocket.onMessage(text, this@OperatorSocket)
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close handshake with the same code.
                webSocket.close(code, null)
                main.post { handleClosed(created, code) }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                main.post { handleClosed(created, code) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
                // Failures are reported with 1006, the WebSocket code for abnormal closure.
                main.post { handleClosed(created, 1006) }
            }
        })
        socket = created
        open = false
    }

    private fun handleClosed(which: WebSocket, code: Int) {
        // Both onClosing and onClosed arrive here; the first nulls socket, so the second returns
        // early.
        if (socket !== which) return
        socket = null
        open = false
        stopHeartbeat()
        // After a manual close, neither onClose nor a reconnect fires.
        if (!manuallyClosed) {
            onClose(code)
            scheduleReconnect(code)
        }
    }

    fun close() {
        manuallyClosed = true
        clearReconnect()
        stopHeartbeat()
        val ws = socket ?: return
        socket = null
        open = false
        ws.close(1000, null)
    }

    /**
     * The old socket's later callbacks are ignored because socket is already null. The reconnect
     * still passes through shouldReconnect(null), so it does not happen if that predicate returns
     * false.
     */
    fun reconnect(delay: Long = 0L) {
        manuallyClosed = false
        clearReconnect()
        stopHeartbeat()
        socket?.let { old ->
            socket = null
            open = false
            old.cancel()
        }
        scheduleReconnect(null, delay)
    }
}

/*
 * Exposes four JavaScript-callable methods to a WebView; three post their work to the main looper,
 * while canDrag answers synchronously.
 */
package com.jf123689.jifen.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView

/** @JavascriptInterface 方法跑在 JavaBridge 线程，碰状态/调引擎一律 post 回主线程，同步返回值直接给（canDrag 要同步判定）。 */
internal class SeatBridge(val vm: OperatorViewModel, val web: WebView) {
    /**
     * Handler on the main looper used to post bridge calls.
     */
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun canDrag(): Boolean = vm.canStartSeatDrag()

    @JavascriptInterface
    fun swap(a: String, b: String) { main.post { vm.saveMemberSwap(a, b) } }

    /**
     * The page reports loaded=true, so seatLoading becomes false, and the reverse.
     */
    @JavascriptInterface
    fun setLoaded(loaded: Boolean) { main.post { vm.seatLoading = !loaded } }

    @JavascriptInterface
    fun lock(on: Boolean) {
        main.post {
            // 拖拽进行中：让父 View 不拦截触摸事件
            web.parent?.requestDisallowInterceptTouchEvent(on)
        }
    }
}

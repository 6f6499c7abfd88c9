/*
 * Drives the in-app update flow as Compose state that the UI reads and only this class writes.
 * check asks Updater for the latest release; when one comes back, check stores it in info and sets
 * show. start downloads the package, reporting progress as it goes, keeps the file and passes it
 * to install. If install permission is missing, install calls Updater.openInstallPermission, and
 * onResume retries the pending install once permission is granted. A silent check runs on
 * construction.
 */
package com.jf123689.jifen.ui

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jf123689.jifen.BuildConfig
import com.jf123689.jifen.data.AppUpdate
import com.jf123689.jifen.data.Updater
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class UpdateViewModel(app: Application) : AndroidViewModel(app) {

    var info: AppUpdate? by mutableStateOf(null)
        private set
    var show by mutableStateOf(false)
        private set
    var checking by mutableStateOf(false)
        private set
    var downloading by mutableStateOf(false)
        private set
    var progress by mutableFloatStateOf(0f)
        private set
    var error by mutableStateOf("")
        private set
    var needPermission by mutableStateOf(false)
        private set

    private val ctx get() = getApplication<Application>()
    val versionName: String get() = BuildConfig.VERSION_NAME
    private var file: File? = null
    private var job: Job? = null
    /**
     * Set only after a fetch returns without throwing, so failed checks do not restart the
     * six-hour throttle.
     */
    private var lastCheckAt = 0L

    val ready get() = file != null

    /**
     * True while the dialog must stay open: the update is forced or a download is running,
     * matching what dismiss refuses.
     */
    val blocking get() = show && (info?.force == true || downloading)

    /** 启动检查（静默）。 */
    init { check() }

    /** 回到前台按节流重查一次。 */
    fun onForeground() {
        // 6 * 60 * 60 * 1000 = 21,600,000 ms, or six hours on the monotonic elapsed clock. The
        // check is skipped while the dialog is showing.
        if (!show && SystemClock.elapsedRealtime() - lastCheckAt > 6 * 60 * 60 * 1000L) check()
    }

    /** 装包权限是手动授权的：从系统设置回来后要把等待中的安装接着踢一次。 */
    fun onResume() {
        if (needPermission && Updater.canInstall(ctx)) {
            needPermission = false
            file?.let { Updater.install(ctx, it) }
        }
    }

    fun check(manual: Boolean = false, onResult: (message: String, error: Boolean) -> Unit = { _, _ -> }) {
        // Rejects overlapping calls, so a manual check during a download reports nothing through
        // onResult.
        if (checking || downloading) return
        checking = true
        viewModelScope.launch {
            try {
                val latest = Updater.fetchLatest()
                lastCheckAt = SystemClock.elapsedRealtime()
                if (latest != null) {
                    // 换了版本，之前下好的安装包就无效了
                    if (info?.versionCode != latest.versionCode) {
                        file = null
                        error = ""
                        progress = 0f
                    }
                    info = latest
                    show = true
                } else if (manual) {
                    onResult("已是最新版本", false)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope is not reported as a failed check.
                throw e
            } catch (e: Exception) {
                if (manual) onResult("检查更新失败，请稍后重试", true)
            } finally {
                checking = false
            }
        }
    }

    /** 暂不更新：强制更新不能关。 */
    fun dismiss() {
        if (info?.force == true) return
        if (downloading) return
        show = false
    }

    fun start() {
        val u = info ?: return
        // A file already downloaded for this versionCode goes straight to install; check clears it
        // when the version changes.
        file?.let {
            install(it)
            return
        }
        if (downloading) return
        error = ""
        downloading = true
        progress = 0f
        job = viewModelScope.launch {
            try {
                val f = Updater.download(ctx, u) { progress = it }
                file = f
                install(f)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 只有含非 ASCII 字符的消息才直接展示
                val m = e.message
                // A message containing Chinese characters is shown as is, while an ASCII-only one
                // like "timeout" falls back to the generic text.
                error = if (m != null && m.any { it.code > 127 }) m else "下载失败，请检查网络后重试"
            } finally {
                downloading = false
            }
        }
    }

    fun openLanding() = Updater.openLanding(ctx)

    private fun install(f: File) {
        // needPermission stays true so that onResume can finish the install when the user comes
        // back from settings.
        if (!Updater.canInstall(ctx)) {
            needPermission = true
            Updater.openInstallPermission(ctx)
            return
        }
        needPermission = false
        Updater.install(ctx, f)
    }
}

/*
 * Drives MainActivity under Robolectric through the AppTest helpers, finding controls by on-screen
 * text and test tags, for room 12345678 on the local ScoreServer. Every step that reads the screen
 * goes through waitFor, waitGone or until, which pump the main looper and the compose clock, so an
 * assertion runs only after the screen has caught up. Tests check both sides: the UI text, and
 * srv.lastBody, which holds the JSON of the last POST to an operator path and stays null when the
 * app sent nothing. AppTest resets the server before each test, so the room starts unpaid and the
 * paid flag given to login decides whether writes are accepted.
 */
package com.jf123689.jifen

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.jf123689.jifen.data.Api
import com.jf123689.jifen.data.VOICE_CDN_BASE
import com.jf123689.jifen.ui.SeatBridge
import com.jf123689.jifen.ui.UpdateViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The room's dialogs and panels (keypad, rename, log, voice, seats, update), through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RoomDialogsTest : AppTest() {
    private val room = "12345678"

    /**
     * Paid by default, so writes are accepted; waiting for the room name means the room screen has
     * its snapshot before any click.
     */
    private fun enter(paid: Boolean = true) {
        login(room, "wang01", paid)
        waitFor("周五雀友局")
    }

    /** The node tagged [t], once it shows. */
    private fun tag(t: String) = compose.onNodeWithTag(t).also { until(t) { compose.onAllNodesWithTag(t).fetchSemanticsNodes().isNotEmpty() } }

    /**
     * Keypad buttons are tagged kbd_<label>, so 确定 confirms and 删除 removes the last character.
     */
    private fun key(k: String) = tag("kbd_$k").performClick()

    @Test
    fun keypadGivesToAPlayerAndToTheBoard() {
        enter()
        click("小李")
        waitFor("给 小李 加分")
        click("20") // a preset
        // The 20 preset fills the buffer, 删除 leaves 2, and the 5 key makes 25.
        key("删除"); key("5")
        // assertTextEquals throws while the buffer shows anything else, so runCatching turns it
        // into a poll.
        until("25 typed") { runCatching { tag("kbd_buf").assertTextEquals("25") }.isSuccess }
        key("确定")
        waitFor("已给 小李 25 分")
        waitGone("给 小李 加分")
        // The 25 moves from the giver to the receiver (ScoreServer.transfer), so the receiver's
        // card shows 25.
        waitFor("25")
        waitFor("老王 给 小李", substring = true)
        click("台板")
        waitFor("给 台板 加分")
        key("3"); key("确定")
        waitFor("已给 台板 3 分")
        // The giver, at -25 after the first give, loses 3 more to the board: -25 - 3 = -28.
        waitFor("-28")
        waitFor("老王 给 台板", substring = true)
        assertEquals(3.0, srv.lastBody("/api/public/operator/teamScore")!!.getDouble("score"), 0.0)
    }

    @Test
    fun expiredRoomRefusesEveryWrite() {
        // give skips the paid check, so the unpaid room still holds one record from u1 for the
        // log's 退回 to act on.
        srv.give(room, "u1", "u2", 4.0)
        // An unpaid room still logs in, because the server's 4403 answer carries a token, so the
        // room screen opens.
        enter(paid = false)
        click("小李"); key("5"); key("确定")
        waitGone("给 小李 加分")
        click("改名")
        val input = tag("rename_input")
        input.performTextClearance(); input.performTextInput("雀神")
        click("保存")
        waitFor("房间授权已到期，无法改名")
        click("取消")
        waitGone("修改昵称")
        click("明细"); click("退回"); confirmDialog()
        // reverting empties once the confirmed revert has been handled, so the lastBody checks
        // below do not run too early.
        until("the revert settles") { vm.reverting.isEmpty() }
        // The app refuses the writes of an expired room itself: no request reaches the server.
        for (op in listOf("teamScore", "rename", "revertScore")) assertEquals(op, null, srv.lastBody("/api/public/operator/$op"))
    }

    @Test
    fun renameRefusesATakenNameThenShowsTheNewOne() {
        enter()
        click("改名")
        val input = tag("rename_input")
        input.performTextClearance(); input.performTextInput("小李")
        click("保存")
        waitFor("昵称已被占用")
        input.performTextClearance(); input.performTextInput("雀神")
        click("保存")
        waitGone("修改昵称")
        waitFor("东 · 雀神 · 在线")
    }

    @Test
    fun scoreLogPagesFiltersAndReverts() {
        // Thirty-two gives from u2 to u3, scored 1 to 32, then one of 8 from u1, the member that
        // wang01 logs in as; the log counts all 33, newest first.
        for (i in 1..32) srv.give(room, "u2", "u3", i.toDouble())
        srv.give(room, "u1", "u4", 8.0)
        enter()
        waitFor("8")
        click("明细")
        waitFor("共 33 条")
        val list = compose.onAllNodes(hasScrollToIndexAction()).onLast()
        // Down to the foot of the list (加载更多, then 没有更多了): near the bottom the next page loads.
        until("没有更多了") {
            // Index logList.size points at the row after the loaded records; the scroll can fail
            // while rows are still arriving, so runCatching keeps the loop going until the end
            // marker shows.
            runCatching { list.performScrollToIndex(vm.logList.size) }
            compose.onAllNodesWithText("没有更多了").fetchSemanticsNodes().isNotEmpty()
        }
        waitFor("小李 给 阿珍 1分") // the oldest record, on the second page
        list.performScrollToIndex(0)
        waitFor("老王 给 大刘 8分") // the newest, on the first
        click("只看我")
        waitFor("共 1 条")
        click("退回")
        confirmDialog()
        waitFor("已退回")
        // The revert returns both sides to 0, so neither u4's 8 nor u1's -8 remains.
        waitGone("8")
        waitGone("-8")
        click("只看我")
        waitFor("共 33 条")
        click("筛选")
        waitFor("给分人")
        compose.onAllNodesWithText("小李").let { it[it.fetchSemanticsNodes().size - 2] }.performClick() // 给分人 小李
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("10"); fields[1].performTextInput("5") // swapped into 5..10
        // The giver filter keeps u2's thirty-two records, and the bounds keep scores 5 through 10
        // inclusive, which leaves six.
        click("确定")
        waitFor("共 6 条") // 小李's 5..10, not my 8
    }

    @Test
    fun voicePicksAPackPreviewsItPlaysAnAlertAndSwitchesOff() {
        val players = ArrayList<ShadowMediaPlayer>()
        // Every data source gets 60 s of media and no preparation delay, so any clip URL can be
        // prepared and played without being registered first.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        enter()
        click("语音")
        waitFor("语音播报")
        click("沉稳男声")
        waitFor("试听中…")
        // The server builds each pack's preview URL as <voiceCdnBase>/<voice id>/preview.mp3,
        // which makes tts2 this pack's id.
        assertEquals(DataSource.toDataSource("${srv.voiceCdnBase}/tts2/preview.mp3"), players.last().dataSource)
        until("the preview plays") { players.last().isReallyPlaying }
        click("开启播报")
        waitGone("语音播报")
        // Another player gives me 7 from their own phone: the server alerts me.
        runBlocking {
            // A second login gets its own token; its give to u1 makes the server push a scoreAlert
            // with receiverId u1 on the app's socket.
            val token = Api.login(room, "li0002")!!.dataObj!!.getString("playerToken")
            assertTrue(Api.teamScore(room, token, "u1", 7.0)!!.ok)
        }
        // For the alert, the test expects the clip named after the score, tts_7.mp3, from the
        // chosen pack's folder.
        until("the alert clip") { players.last().dataSource == DataSource.toDataSource("$VOICE_CDN_BASE/tts2/tts_7.mp3") }
        click("语音")
        waitFor("已关闭语音播报")
        // A MediaPlayer reaches END only through release(), so switching voice off has to release
        // the last player.
        assertEquals(ShadowMediaPlayer.State.END, players.last().state)
    }

    @Test
    fun seatPanelSwapsTwoPlayersThroughTheBridge() {
        enter()
        waitFor("东 · 老王 · 在线")
        click("换位")
        waitFor("正在加载投屏模板…")
        lateinit var web: WebView
        scenario.onActivity { web = findWeb(it.window.decorView)!! }
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("${srv.spectatorBase}/spectator/$room"))
        // The page script reaches the app through the AndroidSeat interface; the test calls that
        // object's methods directly.
        val bridge = shadowOf(web).getJavascriptInterface("AndroidSeat") as SeatBridge
        bridge.setLoaded(true)
        waitGone("正在加载投屏模板…")
        assertTrue(bridge.canDrag())
        // Swapping u1 and u2 moves u1 into the second seat, whose label is 南.
        bridge.swap("u1", "u2")
        waitFor("位置已更新")
        waitFor("南 · 老王 · 在线")
        // memberIds lists the four seats first, then the unseated u5, which is the order
        // ScoreServer.sort reads.
        assertEquals("[\"u2\",\"u1\",\"u3\",\"u4\",\"u5\"]", srv.lastBody("/api/public/operator/sortMembers")!!.getJSONArray("memberIds").toString())
    }

    /**
     * Depth-first search: a WebView is returned as it is, a group yields the first match among its
     * children, and any other view gives null.
     */
    private fun findWeb(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWeb(g.getChildAt(it)) } }

    private fun startUpdate(): UpdateViewModel {
        // The feed now offers versionCode 3, and the test expects the update dialog on launch,
        // before any login.
        srv.setUpdate(3)
        launch()
        waitFor("发现新版本")
        // 128KB is the size of the package the server generates, 128 × 1024 bytes.
        waitFor("v1.1.0 → v1.2.0  ·  128KB")
        click("立即更新")
        lateinit var upd: UpdateViewModel
        // ViewModelProvider on the same activity returns the instance the screen already uses, so
        // its progress can be read here.
        scenario.onActivity { upd = ViewModelProvider(it)[UpdateViewModel::class.java] }
        return upd
    }

    @Test
    fun updateDownloadsWithProgressAndStartsTheInstaller() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val upd = startUpdate()
        waitFor("立即安装")
        assertEquals(1f, upd.progress)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The package is shared through the app's FileProvider under a name built from versionCode
        // 3.
        assertEquals("content://com.jf123689.jifen.fileprovider/update/jifen-3.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun updateWithABadSha256ShowsItsError() {
        // The sha256 in the feed no longer matches the bytes the server sends, so the check fails
        // after a full download.
        srv.setUpdateShaWrong(true)
        startUpdate()
        waitFor("安装包校验失败（sha256 不符），请重新下载")
        waitFor("重新下载")
        waitFor("下载不了？去浏览器下载")
        // A file that fails the check must not be offered for installation; only a fresh download
        // and the browser link remain.
        assertTrue(compose.onAllNodesWithText("立即安装").fetchSemanticsNodes().isEmpty())
    }
}

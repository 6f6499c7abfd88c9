package com.jf123689.jifen

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.jf123689.jifen.data.Store
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The start, the login and the room board, through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppFlowTest : AppTest() {
    private val room = "12345678"


    @Test
    fun loginShowsInputErrorsRefusalsAndEntersTheRoom() {
        login("", "wang01")
        waitFor("请输入房间号")
        login("34567890", "zhang1")
        waitFor("房间不存在或已结束")
        login(room, "wang01")
        waitFor("周五雀友局")
        assertEquals(room, Store(ApplicationProvider.getApplicationContext()).loadSession()!!.roomId)
    }

    @Test
    fun reopensIntoTheSavedSession() {
        login(room, "wang01")
        waitFor("周五雀友局")
        scenario.close()
        launch()
        waitFor("周五雀友局")
        assertTrue(compose.onAllNodesWithText("玩家登录").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun boardShowsSeatsScoresDialAndFeedAndFollowsTheSocket() {
        login(room, "wang01")
        waitFor("周五雀友局")
        for (name in listOf("老王", "小李", "阿珍", "大刘")) waitFor(name)
        waitFor("台板")
        waitFor("暂无记录")
        srv.give(room, "u2", "u3", 7.0)
        waitFor("-7")
        waitFor("给", substring = true)
    }

    @Test
    fun logoutGoesBackToLoginThroughTheConfirmDialog() {
        login(room, "wang01")
        waitFor("周五雀友局")
        click("退出")
        confirmDialog()
        waitFor("玩家登录")
        assertEquals(null, Store(ApplicationProvider.getApplicationContext()).loadSession())
    }

    @Test
    fun idleCoverHidesScoresAndATapUncovers() {
        login("23456789", "host01")
        waitFor("限额房")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(vm.abHidden)
        compose.onNodeWithText("房主").performClick()
        idle()
        assertFalse(vm.abHidden)
    }

    @Test
    fun backClosesTheTopOverlayThenLeaves() {
        login(room, "wang01")
        waitFor("周五雀友局")
        click("改名")
        waitFor("修改昵称")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitGone("修改昵称")
        var finishing = false
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); finishing = it.isFinishing }
        assertTrue(finishing)
    }

    @Test
    fun tokenRefusedSendsTheAppToLogin() {
        login(room, "wang01")
        waitFor("周五雀友局")
        srv.reset() // forgets every token: the next call answers 4401
        scenario.onActivity { it.onWindowFocusChanged(true) }
        waitFor("玩家登录")
    }
}

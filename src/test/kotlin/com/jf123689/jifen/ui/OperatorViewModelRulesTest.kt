/*
 * Each test builds an OperatorViewModel on the Robolectric Application, optionally after saving a
 * session, pushes hand-made snapshot JSON through applyRoomState, and reads what the model
 * derives: roomView cards and stats, the keypad target and presets, toasts and connection text.
 * The four-member fixture seats u1 to u4 at positions 1 to 4, and meU1 makes u1 the signed-in
 * member. setMain runs before each test's model exists, and resetMain afterwards restores
 * Dispatchers.Main for the next test.
 */
package com.jf123689.jifen.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.jf123689.jifen.data.Store
import com.jf123689.stub.StubEnv
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Rules of the view model that need no server. The model's coroutines are held on a test
 * dispatcher that never runs, so no request goes out and no answer can change the state.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class OperatorViewModelRulesTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun holdCoroutines() = Dispatchers.setMain(StandardTestDispatcher())

    @After
    fun releaseMain() = Dispatchers.resetMain()

    /** A fresh model; with [me] it reopens a saved session of room 12345678 as that member. */
    private fun vm(me: String? = null): OperatorViewModel {
        if (me != null) {
            StubEnv.server // its socket goes to the local stand-in, not the internet
            Store(app).saveSession("12345678", "tok", JSONObject(me))
        }
        return OperatorViewModel(app)
    }

    /**
     * more is pasted in raw after posIdx, so it must begin with a comma, e.g. ,"sumPts":-4.
     */
    private fun m(id: String, name: String, pos: Int, more: String = "") =
        """{"id":"$id","name":"$name","posIdx":$pos$more}"""

    /**
     * extra is pasted in after members, and the ended-room test relies on a repeated status key
     * taking the later value.
     */
    private fun snapshot(members: List<String>, extra: String = "") = JSONObject(
        """{"roomName":"周五局","status":1,"boardOn":true,"boardScore":12,"scorePresets":[5,5,0,2],
           "boardScorePresets":[1,2],"scoreQuota":{"enabled":true},"members":[${members.joinToString(",")}]$extra}""",
    )

    /**
     * u1 sits at position 1 labelled 东, has given 3 to the board and has no quota left; u3 has an
     * empty name, which is shown as "?".
     */
    private val four = listOf(
        m("u1", "老王", 1, ""","posLabel":"东","sumPts":10,"boardPts":3,"quotaLeft":0"""),
        m("u2", "小李", 2, ""","sumPts":-4"""), m("u3", "", 3), m("u4", "大刘", 4),
    )
    private val meU1 = """{"id":"u1","name":"老王"}"""

    @Test
    fun loginInputChecks() {
        val vm = vm()
        fun login(room: String, account: String): String {
            // Each call sets both inputs and returns the first error that doLogin finds.
            vm.loginRoom = room; vm.loginAccount = account; vm.doLogin(); return vm.loginErr
        }
        assertEquals("请输入房间号", login("  ", "wang01"))
        assertEquals("房间号为 8 位数字", login("1234567", "wang01"))
        // A number starting with 0 is refused, just as a short one is.
        assertEquals("房间号为 8 位数字", login("02345678", "wang01"))
        // Links carrying the number pass the room check, so the account check speaks next.
        assertEquals("请输入登录账号", login("https://x.example/roomId/12345678", " "))
        assertEquals("请输入登录账号", login("https://x.example/p?a=1&rid=12345678", ""))
        // Accounts need 4 to 16 ASCII letters or digits, so three characters fail, and so does an
        // underscore.
        assertEquals("登录账号为 4-16 位英文字母或数字", login("12345678", "ab1"))
        assertEquals("登录账号为 4-16 位英文字母或数字", login("12345678", "wang_01"))
        assertFalse(vm.loginBusy)
        assertEquals(Screen.LOGIN, vm.screen)
    }

    @Test
    fun keypadRules() {
        val vm = vm()
        // A leading 0 is ignored on an empty buffer, and the buffer stops at 5 characters, so six
        // presses of 1 give 11111.
        vm.kbdKey("0")
        assertEquals("", vm.kbdBuf)
        repeat(6) { vm.kbdKey("1") }
        assertEquals("11111", vm.kbdBuf)
        vm.kbdDel()
        assertEquals("1111", vm.kbdBuf)
        // A preset chip replaces the buffer with its value; a chip of 0 changes nothing.
        vm.kbdChip(2.5)
        assertEquals("2.5", vm.kbdBuf)
        vm.kbdChip(0.0)
        assertEquals("2.5", vm.kbdBuf)
        // Three deletes empty "2.5", and confirming an empty buffer raises an error toast.
        vm.kbdDel(); vm.kbdDel(); vm.kbdDel()
        vm.kbdConfirm()
        assertEquals("请输入分数", vm.toastMsg)
        assertEquals(ToastKind.ERR, vm.toastKind)
    }

    @Test
    fun renameChecks() {
        val vm = vm(meU1)
        vm.applyRoomState(snapshot(four))
        vm.openRename()
        assertEquals("老王", vm.renameText)
        fun rename(name: String): String { vm.renameText = name; vm.submitRename(); return vm.renameErr }
        assertEquals("昵称不能为空", rename("   "))
        // Thirteen characters, one over the limit.
        assertEquals("昵称最多 12 个字符", rename("一二三四五六七八九十一二三"))
        assertEquals("只能输入中文、字母、数字、_-·空格", rename("a@b"))
        assertTrue(vm.renameOpen)
        // The trimmed text equals the current name, so the dialog simply closes.
        rename(" 老王 ") // unchanged: closes without a request
        assertFalse(vm.renameOpen)
        assertFalse(vm.renameSaving)
        // Once the snapshot marks the panel expired, the rename is refused before any request.
        vm.applyRoomState(snapshot(four, ""","isPanelExpired":true"""))
        vm.openRename()
        assertEquals("房间授权已到期，无法改名", rename("新名字"))
    }

    @Test
    fun applyLogFilterSwapsBounds() {
        val vm = vm()
        // The high bound is trimmed and the pair swapped, giving 10..50.
        vm.logLowInput = "50"; vm.logHighInput = " 10 "
        vm.applyLogFilter()
        assertTrue(vm.logFilterActive)
        vm.openLogFilter() // copies the applied bounds back into the inputs
        assertEquals("10", vm.logLowInput)
        assertEquals("50", vm.logHighInput)
        vm.logLowInput = "x"; vm.logHighInput = "1"
        vm.applyLogFilter(); vm.openLogFilter()
        assertEquals("x", vm.logLowInput)
        // After a reset, applying the filter leaves it inactive.
        vm.resetLogFilter(); vm.applyLogFilter()
        assertFalse(vm.logFilterActive)
    }

    @Test
    fun applyRoomStateCrossBoardStatsAndQuota() {
        val vm = vm(meU1)
        // The saved session alone puts the model on the room screen, before any snapshot arrives.
        assertEquals(Screen.ROOM, vm.screen)
        vm.applyRoomState(snapshot(four))
        val v = vm.roomView!!
        assertEquals("周五局", v.roomName)
        assertEquals("东 · 老王 · 在线", v.metaText)
        assertTrue(v.cross)
        assertNull(v.selfCard)
        // With four members and u1 at position 1, positions 2, 3 and 4 sit right, left and top;
        // u1's own card joins the grid, so selfCard stays null.
        assertEquals(
            listOf(Card("u2", "小李", false, "right"), Card("u3", "?", false, "left"),
                Card("u4", "大刘", false, "top"), Card("u1", "老王", true, "self")),
            v.cards,
        )
        // The stats come from u1's boardPts of 3, the boardScore of 12 and a quotaLeft of 0, which
        // is the only stat flagged.
        assertEquals(
            listOf(Stat("已给台板", "3", false), Stat("台板总分", "12", false), Stat("剩余可给", "0", true)),
            v.stats,
        )
        // The id "0" stands for the board, so its displayed score is boardScore.
        assertEquals(12.0, vm.displayedScore("0"), 0.0)
        assertEquals(-4.0, vm.displayedScore("u2"), 0.0)
        // The board entry opens the keypad with the board presets; members get the cleaned presets.
        vm.openPlayerKbd("0")
        assertEquals(KbdTarget("0", "0", "台板", true), vm.kbdTarget)
        assertEquals(listOf(1.0, 2.0), vm.kbdPresets)
        vm.openPlayerKbd("u2")
        // Member presets drop the repeated 5 and the 0, so [5,5,0,2] becomes [5,2].
        assertEquals(listOf(5.0, 2.0), vm.kbdPresets)
        vm.openPlayerKbd("u1")
        assertEquals("不能给自己加分", vm.awardMsg)
        assertTrue(vm.hasSelfTip)
        // No quota left: the confirm is refused before any request.
        vm.kbdKey("5"); vm.kbdConfirm()
        assertEquals("已达分数上限，请联系房主提高上限", vm.toastMsg)
        assertFalse(vm.kbdOpen)
    }

    @Test
    fun applyRoomStateFlowAndEnded() {
        val vm = vm(meU1)
        // Two members at position 0 make six in all, so there is no cross layout: every other
        // member gets a card in snapshot order without a slot, and u1 gets selfCard.
        vm.applyRoomState(snapshot(four + m("u5", "小周", 0) + m("u6", "阿珍", 0)))
        val v = vm.roomView!!
        assertFalse(v.cross)
        assertEquals(listOf("u2", "u3", "u4", "u5", "u6"), v.cards.map { it.id })
        assertTrue(v.cards.all { !it.isSelf && it.slot == null })
        assertEquals(Card("u1", "老王", true, null), v.selfCard)

        // Status 2 means scoring has ended, which shows as an error banner.
        vm.applyRoomState(snapshot(four, ""","status":2"""))
        assertEquals("本房间计分已结束", vm.connText)
        assertTrue(vm.connErr && vm.connShow)
        vm.openPlayerKbd("u2") // scoring has ended: the keypad stays shut
        assertFalse(vm.kbdOpen)
    }

    @Test
    fun onBackClosesTopmostFirst() {
        val vm = vm(meU1)
        vm.applyRoomState(snapshot(four))
        vm.openLog(); vm.openLogFilter(); vm.openSeats()
        // doLogout raises a confirm and toggleVoiceFromPage opens the voice modal, so every layer
        // is open at once.
        vm.openPlayerKbd("u2"); vm.openRename(); vm.toggleVoiceFromPage(); vm.doLogout()
        val open = listOf<() -> Boolean>(
            { vm.confirm != null }, { vm.logFilterOpen }, { vm.seatOpen }, { vm.renameOpen },
            { vm.voiceModalOpen }, { vm.kbdOpen }, { vm.logOpen },
        )
        assertTrue(open.all { it() })
        // Each back press closes only the topmost layer, in the order of the list, and leaves the
        // rest open.
        for (i in open.indices) {
            assertTrue(vm.onBack())
            assertFalse("layer $i still open", open[i]())
            assertTrue(open.drop(i + 1).all { it() })
        }
        // With nothing left open, onBack returns false.
        assertFalse(vm.onBack())
    }
}

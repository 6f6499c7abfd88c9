package com.jf123689.jifen

import android.app.AlertDialog
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.jf123689.jifen.ui.OperatorViewModel
import com.jf123689.stub.StubEnv
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Starts MainActivity against the stand-in server (stubs/) and drives it as a person would. */
abstract class AppTest {
    // First of all: starts the stand-in and points ApiKt and BuildConfig at it before they are read.
    protected val srv = StubEnv.server

    @get:Rule
    val compose = createEmptyComposeRule()
    protected lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun resetServer() {
        // The library keeps its first view model factory, and with it the first test's Application, in a
        // static field, while every test has an Application of its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        srv.reset()
        srv.setUpdate(BuildConfig.VERSION_CODE) // no update dialog unless a test offers one
    }

    @After
    fun closeActivity() {
        if (::scenario.isInitialized) scenario.close()
    }

    protected fun launch() {
        if (::scenario.isInitialized) scenario.close()
        compose.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    protected val vm: OperatorViewModel
        get() {
            lateinit var v: OperatorViewModel
            scenario.onActivity { v = ViewModelProvider(it)[OperatorViewModel::class.java] }
            return v
        }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Lets time pass, a frame at a time, until [cond] holds. The score floats tick on SystemClock, which
     * under Robolectric moves only with the looper, so the compose clock is driven by hand beside it.
     */
    protected fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            compose.mainClock.advanceTimeByFrame()
            Thread.sleep(5)
        }
    }

    protected fun waitFor(text: String, substring: Boolean = false) =
        until(text) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    protected fun waitGone(text: String) = until("no $text") { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    protected fun click(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performClick()
    }

    /** Presses OK on the confirm dialog (an android.app.AlertDialog) once it shows. */
    protected fun confirmDialog() {
        until("the confirm dialog") { (ShadowDialog.getLatestDialog() as AlertDialog?)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** Types the room and account into the login screen and presses its button. */
    protected fun login(room: String, account: String, paid: Boolean = true) {
        if (room.isNotEmpty()) srv.setPaid(room, paid)
        launch()
        waitFor("玩家登录")
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(room)
        fields[1].performTextInput(account)
        click("登录")
    }
}

package com.jf123689.jifen

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: the README's start command. Starts the app under Robolectric (its host here) against the
 * stand-in server from stubs/rooms.json and prints the texts that the window shows; with -Droom= and
 * -Daccount= it also logs in and prints the room (the stand-in's rooms are unpaid, so read-only).
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher : AppTest() {
    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }

    private fun show() = println(texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))

    @Test
    fun start() {
        launch()
        waitFor("玩家登录")
        show()
        val room = System.getProperty("room") ?: return
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(room)
        fields[1].performTextInput(System.getProperty("account").orEmpty())
        click("登录")
        until("the room") { vm.roomView != null || vm.loginErr.isNotEmpty() }
        var frames = 0
        until("the room drawn") { ++frames > 30 }
        println("----")
        show()
    }
}

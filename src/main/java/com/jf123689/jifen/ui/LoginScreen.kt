/*
 * Renders the login form on top of OperatorViewModel state. Both inputs read and write
 * vm.loginRoom and vm.loginAccount directly, and the button and the account field's Go key both
 * call vm.doLogin(). While vm.loginBusy is true, the inputs and button are disabled, and
 * vm.loginErr shows under the button whenever it is non-empty. Focus is moved by an effect keyed
 * on vm.loginFocusTick, using the two FocusRequesters attached to the inputs. Below the card,
 * UpdateViewModel supplies the version label and a manual update check whose result is sent to
 * vm.toast.
 */
package com.jf123689.jifen.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** 登录页：房间号 + 登录账号两个输入框、登录按钮，下方显示当前版本和手动「检查更新」入口。 */
@Composable
fun LoginScreen(vm: OperatorViewModel, upd: UpdateViewModel) {
    // Both requesters are remembered so the same instances stay attached across recompositions;
    // the focus effect and the room field's Next action both use them.
    val roomFr = remember { FocusRequester() }
    val accFr = remember { FocusRequester() }
    // 是否已发起过登录（跨重建保留），用于切换按钮文案
    var attempted by rememberSaveable { mutableStateOf(false) }
    // 自动聚焦：loginFocusTick 变化后稍等，把焦点给第一个空的输入框
    // The short delay lets both fields attach their focus requesters first; requestFocus throws
    // IllegalStateException on an unattached requester, so that case is ignored. Only the first
    // blank field gets focus, and none does when both are filled.
    LaunchedEffect(vm.loginFocusTick) { delay(100); try { if (vm.loginRoom.isBlank()) roomFr.requestFocus() else if (vm.loginAccount.isBlank()) accFr.requestFocus() } catch (_: IllegalStateException) {} }
    // This runs on every change of loginBusy but only ever sets attempted to true and never clears
    // it, so after the first login attempt the idle button label stays 「进入房间」 even if that attempt
    // failed.
    LaunchedEffect(vm.loginBusy) { if (vm.loginBusy) attempted = true }
    // imePadding plus verticalScroll keep the card reachable when the keyboard shrinks the visible
    // area, and the card stays vertically centred otherwise.
    Column(
        Modifier.fillMaxSize().background(hex(0xF0F0F0)).navigationBarsPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
    ) {
        // The card fills narrow screens but is capped at 420dp wide on larger ones.
        Column(
            Modifier.widthIn(max = 420.dp).fillMaxWidth()
                .shadow(15.dp, RoundedCornerShape(20.dp), ambientColor = Color(0x1A000000), spotColor = Color(0x1A000000))
                .background(Color.White, RoundedCornerShape(20.dp))
                .padding(start = 32.dp, top = 40.dp, end = 32.dp, bottom = 36.dp),
            horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top,
        ) {
            Txt("玩家登录", 32.sp, hex(0x5AA84F), Modifier.fillMaxWidth(), weight = W800, align = TextAlign.Center, letterSpacing = 1.sp)
            Spacer(Modifier.height(32.dp))
            Txt("房间号:", 20.sp, hex(0x444444)); Spacer(Modifier.height(12.dp))
            // Room input uses a numeric keyboard, and its Next action moves focus to the account
            // field. It swallows IllegalStateException the same way the auto-focus effect does.
            LoginInput(vm.loginRoom, { vm.loginRoom = it }, !vm.loginBusy, KeyboardType.Number, ImeAction.Next, { try { accFr.requestFocus() } catch (_: IllegalStateException) {} },
                Modifier.focusRequester(roomFr))
            Spacer(Modifier.height(28.dp))
            Txt("登录账号:", 20.sp, hex(0x444444)); Spacer(Modifier.height(12.dp))
            // Because LoginInput maps every IME action to onDone, any keyboard action on this
            // field calls vm.doLogin(), not just Go.
            LoginInput(vm.loginAccount, { vm.loginAccount = it }, !vm.loginBusy, KeyboardType.Ascii, ImeAction.Go, { vm.doLogin() }, Modifier.focusRequester(accFr))
            Spacer(Modifier.height(28.dp))
            // The busy check comes first, so a pressed button while busy still renders at alpha
            // 0.5 rather than 0.9, and Pressable is disabled in that state anyway.
            Pressable({ vm.doLogin() }, enabled = !vm.loginBusy) { pressed ->
                Box(
                    Modifier.fillMaxWidth().height(60.dp).alpha(if (vm.loginBusy) 0.5f else if (pressed) 0.9f else 1f).background(hex(if (pressed) 0x5AA84F else 0x6CB96A), RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // 登录过一次后按钮文案改为「进入房间」
                    Txt(
                        if (vm.loginBusy) "登录中…" else if (attempted) "进入房间" else "登录",
                        22.sp, Color.White, weight = W700,
                    )
                }
            }
            // The spacer and error text are only composed when loginErr is non-empty, so the card
            // grows when an error appears and shrinks when it is cleared.
            if (vm.loginErr.isNotEmpty()) { Spacer(Modifier.height(16.dp)); Txt(vm.loginErr, 13.sp, hex(0xFA5151), Modifier.fillMaxWidth().heightIn(min = 18.dp), lineHeight = 18.2.sp, align = TextAlign.Center) }
        }
        // 版本区放在登录框下方
        Spacer(Modifier.height(18.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Txt("当前版本 v${upd.versionName}", 13.sp, hex(0x999999))
            // The label switches to 「检查中…」 while upd.checking is true. The callback's error flag
            // picks ToastKind.ERR over ToastKind.INFO.
            Txt(
                (if (upd.checking) "  检查中…" else "  检查更新"), 13.sp, hex(0x5AA84F),
                // 手动检查：结果通过 toast 提示，出错时用错误样式
                Modifier.noRippleClick { upd.check(true) { msg, error -> vm.toast(msg, if (error) ToastKind.ERR else ToastKind.INFO) } },
            )
        }
    }
}

/**
 * Stateless single-line field: the caller owns the value and the change handler, and the only
 * internal state is focus, which drives the border colour.
 */
@Composable
private fun LoginInput(v: String, onChange: (String) -> Unit, enabled: Boolean, type: KeyboardType, action: ImeAction, onDone: () -> Unit, mod: Modifier) {
    // Plain remember, not saved, so the focus flag starts false after recreation until
    // onFocusChanged reports again.
    var focused by remember { mutableStateOf(false) }
    // When disabled, the text colour switches to a light grey and the box background to 0xF7F7F7,
    // so busy fields read as inactive.
    BasicTextField(
        v, onChange,
        mod.fillMaxWidth().onFocusChanged { focused = it.isFocused },
        enabled = enabled, singleLine = true, textStyle = textStyle(18.sp, hex(if (enabled) 0x1A1A1A else 0xC7C7CC)),
        cursorBrush = SolidColor(hex(0x5AA84F)),
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = type, imeAction = action), keyboardActions = KeyboardActions(onAny = { onDone() }),
        decorationBox = { inner ->
            Box(Modifier.fillMaxWidth().height(60.dp).background(if (enabled) Color.White else hex(0xF7F7F7), RoundedCornerShape(10.dp))
                .border(1.dp, hex(if (focused) 0x5AA84F else 0xCCCCCC), RoundedCornerShape(10.dp)).padding(horizontal = 16.dp), contentAlignment = Alignment.CenterStart) { inner() }
        },
    )
}

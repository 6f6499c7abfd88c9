package com.jf123689.jifen.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.blockTouchEvents() {
    // Never returns; ends only when the pointer-input coroutine is cancelled.
    while (true) awaitPointerEvent()
}

package com.jf123689.jifen.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput

private suspend fun AwaitPointerEventScope.blockTouchEvents() {
    // Never returns; ends only when the pointer-input coroutine is cancelled.
    while (true) awaitPointerEvent()
}

/** Makes this element a touch target, so touches on it stop here and do not reach what lies below. */
fun Modifier.blockTouches(): Modifier = pointerInput(Unit) { awaitPointerEventScope { blockTouchEvents() } }

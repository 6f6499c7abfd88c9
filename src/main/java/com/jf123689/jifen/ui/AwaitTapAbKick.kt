/*
 * Suspends until the first pointer down, seen in the Initial pass even if already consumed, then
 * calls vm.abKick once.
 */
package com.jf123689.jifen.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.awaitTapAbKick(vm: OperatorViewModel) {
    awaitFirstDown(false, PointerEventPass.Initial)
    vm.abKick()
}

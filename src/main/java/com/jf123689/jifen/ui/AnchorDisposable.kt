/*
 * Removes its anchor id from the view model's anchors when the effect is disposed.
 */
package com.jf123689.jifen.ui

import androidx.compose.runtime.DisposableEffectResult

// 离开组合时注销该锚点
internal class AnchorDisposable(
    private val vm: OperatorViewModel,
    private val id: String,
) : DisposableEffectResult {
    override fun dispose() {
        vm.anchors.remove(id)
    }
}

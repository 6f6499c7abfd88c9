/*
 * On Compose effect disposal, dismisses the held AlertDialog, but only while it is still showing.
 */
package com.jf123689.jifen.ui

import android.app.AlertDialog
import androidx.compose.runtime.DisposableEffectResult

internal class DismissDialogOnDispose(private val dlg: AlertDialog) : DisposableEffectResult {
    override fun dispose() {
        if (dlg.isShowing) dlg.dismiss()
    }
}

package com.jf123689.jifen

import android.app.AlertDialog
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelLazy
import com.jf123689.jifen.ui.DismissDialogOnDispose
import com.jf123689.jifen.ui.LocalViewport
import com.jf123689.jifen.ui.LoginScreen
import com.jf123689.jifen.ui.OperatorViewModel
import com.jf123689.jifen.ui.RoomScreen
import com.jf123689.jifen.ui.Screen
import com.jf123689.jifen.ui.SeatModal
import com.jf123689.jifen.ui.ToastKind
import com.jf123689.jifen.ui.Txt
import com.jf123689.jifen.ui.UpdateDialog
import com.jf123689.jifen.ui.UpdateViewModel
import com.jf123689.jifen.ui.Viewport
import com.jf123689.jifen.ui.W600
import com.jf123689.jifen.ui.hex

/** 唯一的 Activity：登录页或房间页，上面叠换位面板、更新弹窗、确认弹窗和提示条。 */
class MainActivity : ComponentActivity() {
    private val vm: OperatorViewModel by ViewModelLazy(
        OperatorViewModel::class, ViewModelStoreProducer(this), { defaultViewModelProviderFactory },
        ViewModelCreationExtrasProducer(null, this),
    )
    private val upd: UpdateViewModel by ViewModelLazy(
        UpdateViewModel::class, ViewModelStoreProducer(this), { defaultViewModelProviderFactory },
        ViewModelCreationExtrasProducer(null, this),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 返回键：更新弹窗在最上层（强制或下载中时留住）；其次逐层关闭浮层；都没有时交给系统退出。
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (upd.show) { upd.dismiss(); return }
                if (vm.onBack()) return
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        })
        setContent {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                val viewport = Viewport(maxWidth, maxHeight)
                CompositionLocalProvider(LocalViewport provides viewport) {
                    when (vm.screen) {
                        Screen.LOGIN -> LoginScreen(vm, upd)
                        Screen.ROOM -> RoomScreen(vm, viewport)
                    }
                    SeatModal(vm, viewport)
                    UpdateDialog(upd)
                    val req = vm.confirm
                    if (req != null) DisposableEffect(req) {
                        val dlg = AlertDialog.Builder(this@MainActivity).setMessage(req.message)
                            .setPositiveButton("确定") { _, _ -> vm.confirm = null; req.onOk() }
                            .setNegativeButton("取消") { _, _ -> vm.confirm = null }
                            .setOnCancelListener { vm.confirm = null }
                            .show()
                        DismissDialogOnDispose(dlg)
                    }
                    if (vm.toastShow) Box(Modifier.fillMaxSize().statusBarsPadding().padding(top = 56.dp), contentAlignment = Alignment.TopCenter) {
                        val bg = when (vm.toastKind) { ToastKind.OK -> hex(0x3E7D3A); ToastKind.ERR -> hex(0xA44D45); ToastKind.INFO -> Color(0xCC333333) }
                        Txt(vm.toastMsg, 15.sp, Color.White, Modifier.background(bg, RoundedCornerShape(10.dp)).padding(horizontal = 16.dp, vertical = 10.dp), weight = W600)
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        vm.onForeground()
        upd.onForeground()
    }

    override fun onResume() {
        super.onResume()
        upd.onResume()
    }

    override fun onStop() {
        super.onStop()
        vm.onBackground()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) vm.onFocus()
    }
}

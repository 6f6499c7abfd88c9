package com.jf123689.jifen.ui

import androidx.compose.runtime.Composable

private class RoomHeaderVoiceBox(
    private val vm: OperatorViewModel,
) {
    @Composable
    operator fun invoke() {
        // Only vm.voiceEnabled is handed to VoiceBox; nothing else from vm is read here.
        VoiceBox(vm.voiceEnabled)
    }
}

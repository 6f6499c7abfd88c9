package com.jf123689.jifen.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LogScoreRow(vm: OperatorViewModel) {
    // Both inputs take weight 1f, so they split the leftover width equally around the tilde. The
    // tilde keeps only its natural width.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        ScoreInput(vm.logLowInput, label = "最低", modifier = Modifier.weight(1f), onChange = { vm.logLowInput = it })
        Txt("~", fontSize = 14.sp, color = hex(0x999999))
        ScoreInput(vm.logHighInput, label = "最高", modifier = Modifier.weight(1f), onChange = { vm.logHighInput = it })
    }
}

package com.jf123689.jifen.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LogScoreRow(vm: OperatorViewModel) {
    // Both inputs take weight 1f, so they split the leftover width equally around the tilde. The
    // tilde keeps only its natural width.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        ScoreInput(vm.logLowInput, label = "最低", modifier = Modifier.weight(1f), onChange = { vm.logLowInput = it })
        Txt("~", size = 14.sp, color = hex(0x999999))
        ScoreInput(vm.logHighInput, label = "最高", modifier = Modifier.weight(1f), onChange = { vm.logHighInput = it })
    }
}

/** One score bound of the log filter: a single-line number field that shows label while empty. */
@Composable
internal fun ScoreInput(value: String, label: String, modifier: Modifier, onChange: (String) -> Unit) {
    BasicTextField(
        value, onChange, modifier,
        singleLine = true, textStyle = textStyle(15.sp, hex(0x1A1A1A)),
        cursorBrush = SolidColor(hex(0x5AA84F)),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        decorationBox = { inner ->
            Box(Modifier.fillMaxWidth().height(40.dp).background(hex(0xF7F7F7), RoundedCornerShape(8.dp)).padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart) {
                if (value.isEmpty()) Txt(label, 15.sp, hex(0x999999))
                inner()
            }
        },
    )
}

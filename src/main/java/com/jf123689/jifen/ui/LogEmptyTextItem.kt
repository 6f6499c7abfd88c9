package com.jf123689.jifen.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.LogEmptyTextItem(vm: OperatorViewModel) {
    // fillMaxWidth is needed for TextAlign.Center to centre the text across the list. The 80dp
    // above and below sets the item's height.
    Txt(
        vm.logEmptyText,
        size = 13.sp,
        color = hex(0x999999),
        modifier = Modifier.fillMaxWidth().padding(vertical = 80.dp),
        align = TextAlign.Center
    )
}

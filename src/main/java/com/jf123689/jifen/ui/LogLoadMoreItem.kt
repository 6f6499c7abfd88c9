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
internal fun LazyItemScope.LogLoadMoreItem(vm: OperatorViewModel) {
    // Click comes before padding in the modifier chain, so the 16dp padding counts as part of the
    // tap area.
    Txt(
        "加载更多",
        size = 12.sp,
        color = hex(0x999999),
        modifier = Modifier.fillMaxWidth().noRippleClick { vm.logLoadMoreTap() }.padding(16.dp),
        align = TextAlign.Center
    )
}

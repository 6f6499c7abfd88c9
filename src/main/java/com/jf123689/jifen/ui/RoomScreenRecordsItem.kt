package com.jf123689.jifen.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

private class RoomScreenRecordsItem(
    private val items: List<JSONObject>,
    private val feed: List<JSONObject>,
    private val vm: OperatorViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val it = items[index]
        // The last-row flag checks feed's last index, not that of items, so both lists must line
        // up.
        FeedLine(it, index == feed.lastIndex, vm.abHidden)
    }
}

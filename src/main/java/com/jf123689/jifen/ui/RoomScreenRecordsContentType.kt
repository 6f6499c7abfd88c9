package com.jf123689.jifen.ui

import org.json.JSONObject

private class RoomScreenRecordsContentType(
    private val items: List<JSONObject>
) : (Int) -> Any? {
    // 所有条目同一内容类型
    override operator fun invoke(index: Int): Any? {
        // Still indexes items, so an out-of-range index throws; returning null gives every row one
        // type.
        items[index]
        return null
    }
}

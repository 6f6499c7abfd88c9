package com.jf123689.jifen.ui

import org.json.JSONObject

private class RoomScreenRecordsKey(
    private val key: (index: Int, item: JSONObject) -> Any,
    private val items: List<JSONObject>
) : (Int) -> Any {
    /**
     * Looks up the item by index so the key lambda receives both; index must be within items.
     */
    override operator fun invoke(index: Int): Any = key(index, items[index])
}

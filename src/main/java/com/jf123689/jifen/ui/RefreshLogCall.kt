package com.jf123689.jifen.ui

import com.jf123689.jifen.data.Api
import com.jf123689.jifen.data.ApiRes

// 取本房间最新一页流水（倒序）。
internal suspend fun refreshLogCall(model: OperatorViewModel, token: String?): ApiRes? =
    Api.log(
        listOf("roomId" to model.roomId, "page" to "1", "pageSize" to "30", "order" to "DESC"),
        token,
    )

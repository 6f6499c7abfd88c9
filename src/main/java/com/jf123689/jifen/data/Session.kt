package com.jf123689.jifen.data

import org.json.JSONObject

/** 一次已登录的记忆会话。[me] 保留后端原始字段。 */
class Session(val roomId: String, val playerToken: String, val me: JSONObject)

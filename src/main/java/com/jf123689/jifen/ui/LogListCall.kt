/*
 * Forwards a caller-built log query and optional token straight to Api.log.
 */
package com.jf123689.jifen.ui

import com.jf123689.jifen.data.Api
import com.jf123689.jifen.data.ApiRes

internal suspend fun logListCall(
    query: List<Pair<String, String>>,
    token: String?,
): ApiRes? = Api.log(query, token)

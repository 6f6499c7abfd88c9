/*
 * Hands rid and loginId unchanged to Api.login and returns its result.
 */
package com.jf123689.jifen.ui

import com.jf123689.jifen.data.Api
import com.jf123689.jifen.data.ApiRes

internal suspend fun loginCall(rid: String, loginId: String): ApiRes? =
    Api.login(rid, loginId)

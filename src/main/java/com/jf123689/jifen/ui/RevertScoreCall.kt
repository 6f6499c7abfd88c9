/*
 * Reverts one log entry by id, using the model's room and player token.
 */
package com.jf123689.jifen.ui

import com.jf123689.jifen.data.Api
import com.jf123689.jifen.data.ApiRes

internal suspend fun revertScoreCall(model: OperatorViewModel, logId: String): ApiRes? =
    Api.revertScore(model.roomId, model.playerToken, logId)

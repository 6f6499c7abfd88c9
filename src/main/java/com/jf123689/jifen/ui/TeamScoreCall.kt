/*
 * Posts a score for target.rawId in the model's room with the player token.
 */
package com.jf123689.jifen.ui

import com.jf123689.jifen.data.Api
import com.jf123689.jifen.data.ApiRes

internal suspend fun teamScoreCall(model: OperatorViewModel, target: KbdTarget, score: Double): ApiRes? =
    Api.teamScore(model.roomId, model.playerToken, target.rawId, score)

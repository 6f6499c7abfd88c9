/*
 * Sends the new member order as a list of ids for the model's room.
 */
package com.jf123689.jifen.ui

import com.jf123689.jifen.data.Api
import com.jf123689.jifen.data.ApiRes

internal suspend fun sortMembersCall(model: OperatorViewModel, ids: List<String>): ApiRes? =
    Api.sortMembers(model.roomId, model.playerToken, ids)

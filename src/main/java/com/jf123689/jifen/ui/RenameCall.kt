/*
 * Renames via Api.rename, taking room id and player token from the model.
 */
package com.jf123689.jifen.ui

import com.jf123689.jifen.data.Api
import com.jf123689.jifen.data.ApiRes

internal suspend fun renameCall(model: OperatorViewModel, name: String): ApiRes? =
    Api.rename(model.roomId, model.playerToken, name)

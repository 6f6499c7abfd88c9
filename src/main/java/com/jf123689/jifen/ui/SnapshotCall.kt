/*
 * Fetches a snapshot using the room id and token held by the request.
 */
package com.jf123689.jifen.ui

import com.jf123689.jifen.data.Api
import com.jf123689.jifen.data.ApiRes

internal suspend fun snapshotCall(
    request: OperatorViewModel.SnapshotRequest,
): ApiRes? = Api.snapshot(request.roomId, request.token)

/*
 * Runs one snapshot fetch for a request, then repeats while the request stays dirty and current.
 * Ok results go to applyRoomState and all others go to handleAuthErr.
 */
package com.jf123689.jifen.ui

// 请求期间再次被标脏则重拉；代次变化后的旧结果不应用。
internal suspend fun OperatorViewModel.runSnapshotRequest(request: OperatorViewModel.SnapshotRequest) {
    try {
        // Clearing dirty before the call lets a mark made mid-flight trigger another pass.
        request.dirty = false
        val generationAtStart = snapshotGeneration
        guarded { snapshotCall(request) }.onSuccess { res ->
            if (!isSnapshotCurrent(request)) return
            if (generationAtStart == snapshotGeneration) {
                if (res?.ok == true) applyRoomState(res.data) else handleAuthErr(res)
            }
        }
        while (request.dirty && isSnapshotCurrent(request)) {
            request.dirty = false
            val nextGeneration = snapshotGeneration
            guarded { snapshotCall(request) }.onSuccess { res ->
                if (!isSnapshotCurrent(request)) return
                if (nextGeneration == snapshotGeneration) {
                    if (res?.ok == true) applyRoomState(res.data) else handleAuthErr(res)
                }
            }
        }
    } finally {
        // Clears the slot only if no newer request has replaced it.
        if (snapshotRequest === request) snapshotRequest = null
    }
}

package com.jf123689.jifen.ui

import androidx.compose.runtime.Composable

/**
 * Same wiring as LogFromIdChips, but bound to vm.logTargetId instead.
 */
@Composable
internal fun LogTargetIdChips(members: List<Pair<String, String>>, vm: OperatorViewModel) {
    MemberChips(members = members, selected = vm.logTargetId, onSelect = { vm.logTargetId = it })
}

package com.jf123689.jifen.ui

import androidx.compose.runtime.Composable

/**
 * The same view-model property is both the shown selection and the write target.
 */
@Composable
internal fun LogFromIdChips(members: List<Pair<String, String>>, vm: OperatorViewModel) {
    MemberChips(members = members, selected = vm.logFromId, onSelect = { vm.logFromId = it })
}

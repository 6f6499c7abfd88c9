package com.jf123689.jifen.ui

import androidx.compose.ui.unit.Dp

/**
 * Internal, so the room screen's composables in other files of the module can use it.
 */
internal class Media(
    val narrow: Boolean,
    val short: Boolean,
    val vw: Dp,
    val vh: Dp,
)

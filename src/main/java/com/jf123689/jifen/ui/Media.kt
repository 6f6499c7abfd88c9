package com.jf123689.jifen.ui

import androidx.compose.ui.unit.Dp

/**
 * Private at file level, so only code in Media.kt can use it.
 */
private class Media(
    val narrow: Boolean,
    val short: Boolean,
    val vw: Dp,
    val vh: Dp,
)

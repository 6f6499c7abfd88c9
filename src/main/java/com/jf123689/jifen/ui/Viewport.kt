package com.jf123689.jifen.ui

import androidx.compose.ui.unit.Dp

/**
 * Data record of two Dp values, w and h, compared by value.
 */
data class Viewport(val w: Dp, val h: Dp)

@file:JvmName("OperatorViewModelKt")

package com.jf123689.jifen.ui

// 无 id 时的占位键。
internal const val NO_ID = "\u0000none"

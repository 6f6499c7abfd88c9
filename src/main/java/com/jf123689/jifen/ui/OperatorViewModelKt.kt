package com.jf123689.jifen.ui

// 无 id 时的占位键。
private const val NO_ID = "\u0000none"

/*
 * Mutable holder pairing a label string with an index, defaulting empty and zero.
 */
package com.jf123689.jifen.ui

internal class Pos(var posLabel: String = "", var posIdx: Int = 0)

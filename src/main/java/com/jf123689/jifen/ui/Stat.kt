package com.jf123689.jifen.ui

/**
 * Data record of a label, a value text and an isOut flag.
 */
data class Stat(val label: String, val value: String, val isOut: Boolean)

package com.jf123689.jifen.ui

/**
 * Data record of an id, a name and an optional preview URL.
 */
data class Voice(val id: String, val name: String, val previewUrl: String?)

/*
 * Equality and hashing compare all four fields, including the untyped rawId.
 */
package com.jf123689.jifen.ui

data class KbdTarget(val rawId: Any?, val id: String, val name: String, val isBoard: Boolean)

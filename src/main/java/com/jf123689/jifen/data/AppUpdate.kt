/*
 * Holds the fields that describe an available app update.
 */
package com.jf123689.jifen.data

class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val changelog: String,
    val force: Boolean,
    val url: String,
    val size: Long,
    val sha256: String,
)

@file:JvmName("ApiKt")

package com.jf123689.jifen.data

/**
 * Api appends paths that start with "/", so this must have no trailing slash.
 */
const val BASE_URL = "https://scores.example"
const val VOICE_CDN_BASE = "https://cdn.scores.example"
const val WS_BASE = "wss://scores.example"

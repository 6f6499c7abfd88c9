@file:JvmName("ApiKt")

package com.jf123689.jifen.data

/**
 * Api appends paths that start with "/", so this must have no trailing slash.
 */
val BASE_URL: String = System.getProperty("jifen.baseUrl", "https://scores.example")
val VOICE_CDN_BASE: String = System.getProperty("jifen.voiceCdnBase", "https://cdn.scores.example")
val WS_BASE: String = System.getProperty("jifen.wsBase", "wss://scores.example")

/** The spectator page (seat panel) that the seat WebView opens and alone lets load. */
val SPECTATOR_BASE: String = System.getProperty("jifen.spectatorBase", "https://app.example")

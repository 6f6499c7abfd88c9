/*
 * Enumerates two screen states, LOGIN and ROOM, carrying no extra data.
 */
package com.jf123689.jifen.ui

enum class Screen { LOGIN, ROOM }

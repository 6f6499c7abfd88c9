/*
 * Groups a room's name, meta text, two flags, card list, optional self card and stats.
 */
package com.jf123689.jifen.ui

data class RoomView(
    val roomName: String,
    val metaText: String,
    val cross: Boolean,
    val cards: List<Card>,
    val selfCard: Card?,
    val boardOn: Boolean,
    val stats: List<Stat>,
)

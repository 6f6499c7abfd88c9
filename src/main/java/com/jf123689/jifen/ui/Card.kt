/*
 * Immutable card record holding identity, display name, self flag and optional slot.
 */
package com.jf123689.jifen.ui

data class Card(val id: String, val name: String, val isSelf: Boolean, val slot: String?)

/*
 * Plain holder of a key, id, text, up flag and born value.
 */
package com.jf123689.jifen.ui

class ScoreFloat(val key: Long, val id: String, val text: String, val up: Boolean, val born: Long)

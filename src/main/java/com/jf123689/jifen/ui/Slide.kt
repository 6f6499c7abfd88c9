/*
 * Holds an old string, a new string and a Long start value.
 */
package com.jf123689.jifen.ui

class Slide(val old: String, val new: String, val startedAt: Long)

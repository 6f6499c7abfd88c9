package com.jf123689.jifen.ui

/**
 * File-private; delta, prevPts and newPts are stored independently, with no check that they agree.
 */
private class FloatItem(val id: String, val delta: Double, val prevPts: Double, val newPts: Double)

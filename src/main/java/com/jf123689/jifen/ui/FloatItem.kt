package com.jf123689.jifen.ui

/**
 * Internal, for the view model's float queue; delta, prevPts and newPts are stored independently, with no check that they agree.
 */
internal class FloatItem(val id: String, val delta: Double, val prevPts: Double, val newPts: Double)

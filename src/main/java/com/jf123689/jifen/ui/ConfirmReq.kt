/*
 * Pairs a message with a no-argument onOk callback that returns nothing.
 */
package com.jf123689.jifen.ui

class ConfirmReq(val message: String, val onOk: () -> Unit)

package com.jf123689.jifen.ui

/**
 * The three kinds a toast can take, as an enum.
 */
enum class ToastKind { OK, ERR, INFO }

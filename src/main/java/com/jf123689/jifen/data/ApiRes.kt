/*
 * Reads the code, msg and data fields of an API reply envelope from a parsed JSONObject,
 * re-reading the JSON each time a getter is called.
 */
package com.jf123689.jifen.data

import org.json.JSONObject

class ApiRes(val json: JSONObject) {
    val code: Int?
        get() {
            val v = json.v("code") ?: return null
            val n = num(v)
            // Numeric strings convert, so "200" gives 200; a non-numeric string gives NaN and thus
            // null.
            return if (n.isNaN()) null else n.toInt()
        }

    val msg: String?
        get() {
            val v = json.v("msg") ?: return null
            val s = jsStr(v)
            return if (s.isNotEmpty()) s else null
        }

    val data: Any?
        get() = json.v("data")

    val dataObj: JSONObject?
        get() = data as? JSONObject

    val ok: Boolean
        get() {
            val c = json.v("code")
            // Only a real number 0 or 200 counts as success; a string "0" is not ok even though
            // code reports 0.
            return c is Number && (c.toDouble() == 0.0 || c.toDouble() == 200.0)
        }
}

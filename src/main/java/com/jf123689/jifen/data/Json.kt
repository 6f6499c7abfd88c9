/*
 * Gives org.json values JavaScript-style coercions. v treats a missing key and JSON null the same
 * way, and num, truthy and jsStr follow JS number, boolean and string rules. fmt prints whole
 * doubles without a trailing ".0". ApiRes reads the envelope fields through these helpers.
 */
package com.jf123689.jifen.data

import kotlin.math.abs
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

// ---------- JS-like helpers ----------

fun JSONObject.v(key: String): Any? = if (has(key)) opt(key)?.takeIf { it != JSONObject.NULL } else null

fun JSONObject.pick(key: String): Any? {
    val v = v(key)
    if (v != null) return v
    // Looks in the nested roomInfo object only when the key is absent or null at the top level.
    val room = v("roomInfo") as? JSONObject
    return room?.v(key)
}

fun num(x: Any?): Double {
    if (x == null) return 0.0
    return when (x) {
        is Number -> x.toDouble()
        is Boolean -> if (x) 1.0 else 0.0
        is String -> {
            val t = x.trim()
            // As in JS, blank text gives 0 and unparseable text such as "abc" gives NaN.
            if (t.isEmpty()) 0.0 else t.toDoubleOrNull() ?: Double.NaN
        }
        else -> Double.NaN
    }
}
fun Double.orZero(): Double = if (this.isNaN()) 0.0 else this

fun truthy(x: Any?): Boolean = when (x) {
    null -> false
    is Boolean -> x
    is Number -> x.toDouble() != 0.0 && !x.toDouble().isNaN()
    is String -> x.isNotEmpty()
    else -> true
}

fun fmt(d: Double): String {
    if (d.isNaN()) return "NaN"
    if (d.isInfinite()) return if (d > 0) "Infinity" else "-Infinity"
    // For example, 3.0 gives "3" and 2.5 gives "2.5"; values from 1e15 up fall through to
    // toString, so 1e15 gives "1.0E15".
    return if (d == floor(d) && abs(d) < 1e15) d.toLong().toString() else d.toString()
}

fun jsStr(x: Any?): String = when (x) {
    null -> ""
    is Double -> fmt(x)
    is Float -> fmt(x.toDouble())
    is Number -> x.toString()
    else -> x.toString()
}

fun JSONArray.objects(): List<JSONObject?> =
    (0 until length()).map { opt(it) as? JSONObject }

fun Any?.asArray(): JSONArray? = this as? JSONArray

fun mergeObjects(base: JSONObject?, over: JSONObject): JSONObject {
    val out = JSONObject()
    // Keys from over replace those from base. Nested values are stored by reference, not copied.
    if (base != null) for (k in base.keys()) out.put(k, base.opt(k))
    for (k in over.keys()) out.put(k, over.opt(k))
    return out
}

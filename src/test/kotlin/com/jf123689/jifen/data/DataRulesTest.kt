/*
 * Robolectric tests for the data layer's small rules: how ApiRes reads code, msg and data, the
 * number and truthiness helpers modelled on JavaScript's conversions, number formatting, JSON
 * lookups and merging, and what Store saves. Store is built on the Robolectric Application, so a
 * second Store instance reads what the first one saved.
 */
package com.jf123689.jifen.data

import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    @Test
    fun apiResReadsCodeOkAndMsg() {
        // A code given as the text "200" still parses to 200, yet ok is false, because ok is
        // expected only for code 0; an empty msg reads as null.
        val s = ApiRes(JSONObject("""{"code":"200","msg":"","data":{"a":1}}"""))
        assertEquals(200, s.code)
        assertFalse(s.ok)
        assertNull(s.msg)
        assertEquals(1, s.dataObj!!.getInt("a"))
        assertTrue(ApiRes(JSONObject("""{"code":0}""")).ok)
        // A fractional code is cut to 2, a numeric msg is read as the text "4", and a code that is
        // text or null gives null.
        assertEquals(2, ApiRes(JSONObject("""{"code":2.9,"msg":4}""")).code)
        assertEquals("4", ApiRes(JSONObject("""{"code":2.9,"msg":4}""")).msg)
        assertNull(ApiRes(JSONObject("""{"code":"x"}""")).code)
        assertNull(ApiRes(JSONObject("""{"code":null}""")).code)
    }

    @Test
    fun jsonHelpersFollowTheirJsRules() {
        // num follows JavaScript's Number(): null and blank text give 0, padded numbers parse,
        // other text and objects give NaN, and true gives 1. orZero maps NaN to 0.
        assertEquals(0.0, num(null), 0.0)
        assertEquals(0.0, num("  "), 0.0)
        assertEquals(12.5, num(" 12.5 "), 0.0)
        assertTrue(num("abc").isNaN())
        assertTrue(num(JSONObject()).isNaN())
        assertEquals(1.0, num(true), 0.0)
        assertEquals(0.0, num("x").orZero(), 0.0)

        // As in JavaScript, NaN, 0 and "" are false, while any array, even an empty one, and the
        // text "0" are true.
        assertFalse(truthy(Double.NaN))
        assertFalse(truthy(0))
        assertFalse(truthy(""))
        assertTrue(truthy(JSONArray()))
        assertTrue(truthy("0"))

        // Whole numbers print without a decimal part, but 1e16 keeps Double's exponent form.
        assertEquals("3", fmt(3.0))
        assertEquals("-2.5", fmt(-2.5))
        assertEquals("1.0E16", fmt(1e16))
        assertEquals("NaN", fmt(Double.NaN))
        assertEquals("-Infinity", fmt(Double.NEGATIVE_INFINITY))
        assertEquals("5", jsStr(5.0))
        assertEquals("", jsStr(null))

        val o = JSONObject("""{"a":null,"b":2,"roomInfo":{"a":"in","b":9}}""")
        assertNull(o.v("a"))
        // pick reads the top level first and falls back to roomInfo when the key is null there:
        // top-level a is null, so roomInfo supplies "in", while b is found at the top level as 2.
        assertEquals("in", o.pick("a"))
        assertEquals(2, o.pick("b"))
        assertNull(o.pick("c"))
        // objects gives null for every array item that is not an object.
        assertEquals(listOf(null, 1), JSONArray("""[1,{"x":1}]""").objects().map { it?.optInt("x") })

        val m = mergeObjects(JSONObject("""{"a":{"x":1},"b":1}"""), JSONObject("""{"a":{"y":2}}"""))
        // The merge is shallow: a is replaced by the second object's a rather than combined with
        // it, and b, which only the first object has, stays.
        assertEquals("""{"y":2}""", m.getJSONObject("a").toString())
        assertEquals(1, m.getInt("b"))
        assertEquals(1, mergeObjects(null, JSONObject("""{"c":1}""")).length())
    }

    @Test
    fun storeKeepsSessionsAndRefusesIncompleteOnes() {
        val store = Store(ApplicationProvider.getApplicationContext())
        assertNull(store.loadSession())
        store.saveSession("12345678", "tok", JSONObject().put("id", "m1"))
        val s = Store(ApplicationProvider.getApplicationContext()).loadSession()!!
        assertEquals("12345678", s.roomId)
        assertEquals("tok", s.playerToken)
        assertEquals("m1", s.me.getString("id"))
        // A session with an empty token counts as incomplete and loads as null.
        store.saveSession("12345678", "", JSONObject())
        assertNull(store.loadSession())
        store.clearSession()
        assertNull(store.loadSession())
    }

    @Test
    fun storeKeepsVoicePreferencePerRoom() {
        val store = Store(ApplicationProvider.getApplicationContext())
        // A room with nothing saved gives (null, null), and an empty voice id reads back as null.
        assertEquals(Pair(null, null), store.loadVoice("1"))
        store.saveVoice("1", true, "v2")
        store.saveVoice("2", false, "")
        assertEquals(Pair(true, "v2"), store.loadVoice("1"))
        assertEquals(Pair(false, null), store.loadVoice("2"))
    }
}

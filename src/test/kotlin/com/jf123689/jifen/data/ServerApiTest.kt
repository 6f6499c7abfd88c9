/*
 * Robolectric tests that call Api and OperatorSocket against the local ScoreServer, checking
 * result codes, the JSON bodies sent and how sockets close. srv is a field, so StubEnv.server
 * starts the server and sets the system properties when the test instance is built, before any
 * call reads ApiKt. reset() leaves every room unpaid, so writes answer 4403 until a test calls
 * setPaid. The codes used throughout come from ScoreServer: 4401 for a bad token, 4403 for an
 * unpaid room, 4404 for a missing or ended room.
 */
package com.jf123689.jifen.data

import android.os.Looper
import com.jf123689.stub.StubEnv
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The server calls the jobs rest on, through Api and OperatorSocket against the stand-in (stubs/). */
@RunWith(RobolectricTestRunner::class)
class ServerApiTest {
    private val srv = StubEnv.server // started (and the app pointed at it) before ApiKt is read
    private val room = "12345678"

    @Before
    fun setUp() {
        // BASE_URL is fixed when ApiKt is first read, so it must already equal srv.baseUrl.
        assertEquals("ApiKt was read before StubEnv set the properties", srv.baseUrl, BASE_URL)
        srv.reset()
    }

    private fun <T> io(block: suspend () -> T): T = runBlocking { block() }
    /**
     * This also works on an unpaid room, because the 4403 login answer still carries the token in
     * data.
     */
    private fun token(loginId: String = "wang01") = io { Api.login(room, loginId) }!!.dataObj!!.getString("playerToken")
    private fun members(tok: String) = io { Api.snapshot(room, tok) }!!.dataObj!!.getJSONArray("members")
    /**
     * Fetches a fresh snapshot for each index and returns sumPts as parsed: an integer type for
     * whole values and a Double otherwise, hence the casts to Number.
     */
    private fun pts(tok: String, id: String) = (0 until members(tok).length()).map { members(tok).getJSONObject(it) }
        .first { it.getString("id") == id }.get("sumPts")

    private fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            // Idling the main looper between checks lets work posted to the main thread run.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    @Test
    fun loginGivesTokenEvenWhenExpired() {
        // The room is unpaid after reset, so login answers 4403 with a token and member data, and
        // that token can still read the snapshot.
        val expired = io { Api.login(room, "wang01") }!!
        assertEquals(4403, expired.code)
        assertFalse(expired.ok)
        assertTrue(expired.dataObj!!.getString("playerToken").isNotEmpty())
        assertEquals("u1", expired.dataObj!!.getJSONObject("member").getString("id"))
        assertEquals(true, io { Api.snapshot(room, expired.dataObj!!.getString("playerToken")) }!!.dataObj!!.get("isPanelExpired"))

        srv.setPaid(room, true)
        val res = io { Api.login(room, "li0002") }!!
        assertTrue(res.ok)
        assertEquals(false, io { Api.snapshot(room, res.dataObj!!.getString("playerToken")) }!!.dataObj!!.get("isPanelExpired"))
        // A missing room gives 4404, an unknown account 400, and an unknown token 4401.
        assertEquals(4404, io { Api.login("99999999", "wang01") }!!.code)
        assertFalse(io { Api.login(room, "nobody1") }!!.ok)
        assertEquals(4401, io { Api.snapshot(room, "bad-token") }!!.code)
    }

    @Test
    fun teamScoreSendsWholeScoresAndNullTargetAndIsRefusedWhenExpired() {
        val tok = token()
        // The server checks the token before payment, so a valid token on the unpaid room gets
        // 4403.
        assertEquals(4403, io { Api.teamScore(room, tok, "u2", 5.0) }!!.code)
        srv.setPaid(room, true)

        val res = io { Api.teamScore(room, tok, "u2", 5.0) }!!
        assertTrue(res.ok)
        val body = srv.lastBody("/api/public/operator/teamScore")!!
        // The wire text parses back to an Integer only when it said 5, not 5.0.
        assertTrue(body.toString(), body.get("score") is Int && body.getInt("score") == 5)
        assertEquals(tok, body.getString("playerToken"))
        assertEquals(5L, (res.dataObj!!.get("actualScore") as Number).toLong())

        // A null target means the board: the body keeps targetId as an explicit JSON null, and the
        // server books the points under "0".
        assertTrue(io { Api.teamScore(room, tok, null, 2.5) }!!.ok)
        val nullBody = srv.lastBody("/api/public/operator/teamScore")!!
        assertTrue(nullBody.has("targetId") && nullBody.isNull("targetId"))
        assertEquals(2.5, nullBody.getDouble("score"), 0.0)
        val snap = io { Api.snapshot(room, tok) }!!.dataObj!!
        assertEquals(2.5, snap.getDouble("boardScore"), 0.0)
        // u1 started at 0 and gave 5 to u2 and 2.5 to the board: 0 - 5 - 2.5 = -7.5.
        assertEquals(-7.5, (pts(tok, "u1") as Number).toDouble(), 0.0)
        assertEquals(5L, (pts(tok, "u2") as Number).toLong())
    }

    @Test
    fun sortMembersTakesTheHeaderToken() {
        val tok = token()
        // The seats are u2, u1, empty and u4, then u3 unseated; the empty string marks the empty
        // seat.
        val order = listOf("u2", "u1", "", "u4", "u3")
        assertEquals(4403, io { Api.sortMembers(room, tok, order) }!!.code)
        srv.setPaid(room, true)
        // Once the room is paid, a missing header token is the only fault left, which gives 4401.
        assertEquals(4401, io { Api.sortMembers(room, null, order) }!!.code)
        assertTrue(io { Api.sortMembers(room, tok, order) }!!.ok)
        val body = srv.lastBody("/api/public/operator/sortMembers")!!
        assertEquals(JSONArray(order).toString(), body.getJSONArray("memberIds").toString())
        assertFalse(body.has("playerToken"))
        val slots = io { Api.snapshot(room, tok) }!!.dataObj!!.getJSONArray("slotMembers")
        assertEquals("u2", slots.getJSONObject(0).getString("id"))
        // An empty seat comes back as JSON null in slotMembers.
        assertTrue(slots.isNull(2))
        assertEquals("u4", slots.getJSONObject(3).getString("id"))
    }

    @Test
    fun socketSyncsUpdatesAndDecidesReconnectByCloseCode() {
        srv.setPaid(room, true)
        val tok = token()
        val msgs = ArrayList<JSONObject>()
        val closes = ArrayList<Int>()
        val drops = ArrayList<Int?>()
        // The view model's rule: no reconnect after 1000, 4401 or 4404.
        fun open(t: String) = OperatorSocket(
            "$WS_BASE/ws/public/operator?roomId=$room&playerToken=$t",
            onOpen = { it.send(JSONObject().put("type", "sync").put("roomId", room)) },
            onMessage = { text, _ -> msgs += JSONObject(text) },
            onClose = { closes += it },
            shouldReconnect = { it !in listOf(1000, 4401, 4404) },
            onDisconnect = { drops += it },
        )
        val s = open(tok)
        waitUntil("sync answer") { msgs.any { it.optString("type") == "snapshot" } }
        assertTrue(s.isOpen)

        assertTrue(io { Api.teamScore(room, tok, "u3", 3.0) }!!.ok)
        // teamScore pushes scoreAlert before update on the same socket, so once update has arrived
        // the alert is already in msgs.
        waitUntil("update") { msgs.any { it.optString("type") == "update" } }
        val alert = msgs.first { it.optString("type") == "scoreAlert" }.getJSONObject("payload")
        assertEquals("u3", alert.getString("receiverId"))
        assertEquals(3, alert.getInt("score"))

        // The server accepts the upgrade, then closes with 4401 because it does not know the
        // token.
        val bad = open("bad-token")
        waitUntil("4401 close") { 4401 in closes }
        assertTrue(drops.isEmpty()) // a bad token is not retried
        assertFalse(bad.isOpen)

        // Lapsing payment closes the room's sockets with 4403, which shouldReconnect allows, so
        // onDisconnect reports it, while the earlier 4401 left no entry.
        srv.setPaid(room, false)
        waitUntil("4403 close") { 4403 in closes }
        assertEquals(listOf<Int?>(4403), drops) // an expired room is retried
        s.close()
    }
}

/*
 * Sends the app's JSON HTTP calls through one shared OkHttpClient. get appends URL-encoded query
 * pairs to BASE_URL plus a path, and post sends a JSONObject as the body; both can add an
 * X-Player-Token header before handing the request to exec. exec runs the blocking call on the IO
 * dispatcher and wraps the reply in ApiRes. The endpoint helpers only build paths and bodies:
 * teamScore, rename and revertScore put the token in the body as playerToken, sortMembers sends it
 * as the header, and login sends no token.
 */
package com.jf123689.jifen.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each base is read from a JVM system property, with the literal as fallback, once when these
 * top-level values are initialized, so changing the property later has no effect.
 */
val BASE_URL: String = System.getProperty("jifen.baseUrl", "https://scores.example")
val VOICE_CDN_BASE: String = System.getProperty("jifen.voiceCdnBase", "https://cdn.scores.example")
val WS_BASE: String = System.getProperty("jifen.wsBase", "wss://scores.example")

/** The spectator page (seat panel) that the seat WebView opens and alone lets load. */
val SPECTATOR_BASE: String = System.getProperty("jifen.spectatorBase", "https://app.example")

object Api {
    // A pingInterval of zero turns off OkHttp's automatic WebSocket pings for any socket opened
    // with this client.
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .pingInterval(0, TimeUnit.SECONDS)
        .build()

    private val JSON_TYPE = "application/json".toMediaType()

    // Network errors propagate; a body that is not a JSON object yields null.
    private suspend fun exec(req: Request): ApiRes? = withContext(Dispatchers.IO) {
        // execute() blocks, which is why this runs under Dispatchers.IO; use closes the response.
        // The body is read whatever the HTTP status, so an error reply with a JSON object body
        // still yields an ApiRes.
        client.newCall(req).execute().use { resp ->
            val bodyStr = resp.body?.string()
            try {
                // A missing body becomes "", which JSONObject rejects, so it also ends as null, as
                // do array or HTML bodies.
                ApiRes(JSONObject(bodyStr ?: ""))
            } catch (e: Exception) {
                null
            }
        }
    }

    suspend fun get(path: String, query: List<Pair<String, String>>, token: String?): ApiRes? {
        // toHttpUrl throws if BASE_URL plus path is not a valid http or https URL, and that
        // exception escapes before exec. Each pair is added and encoded in order, so repeated keys
        // produce repeated parameters.
        val url = (BASE_URL + path).toHttpUrl().newBuilder().apply {
            for ((k, v) in query) addQueryParameter(k, v)
        }.build()
        val req = Request.Builder()
            .url(url)
            .header("Content-Type", "application/json")
            .apply { token?.let { header("X-Player-Token", it) } }
            .get()
            .build()
        return exec(req)
    }

    // The token header is added only when a token is passed; the body-token endpoints below leave
    // it null.
    suspend fun post(path: String, body: JSONObject, token: String? = null): ApiRes? {
        val req = Request.Builder()
            .url(BASE_URL + path)
            .header("Content-Type", "application/json")
            .apply { token?.let { header("X-Player-Token", it) } }
            .post(body.toString().toRequestBody(JSON_TYPE))
            .build()
        return exec(req)
    }

    suspend fun login(roomId: String, loginId: String): ApiRes? =
        post("/api/public/operator/login", JSONObject().put("roomId", roomId).put("loginId", loginId))

    suspend fun snapshot(roomId: String, token: String?): ApiRes? =
        get("/api/public/operator/snapshot", listOf("roomId" to roomId), token)

    suspend fun log(query: List<Pair<String, String>>, token: String?): ApiRes? =
        get("/api/public/operator/log", query, token)

    suspend fun teamScore(roomId: String, token: String?, targetId: Any?, score: Double): ApiRes? =
        post(
            "/api/public/operator/teamScore",
            JSONObject()
                .put("roomId", roomId)
                .put("playerToken", token)
                .put("targetId", targetId ?: JSONObject.NULL)
                .put("score", if (score == kotlin.math.floor(score)) score.toLong() else score),
        )

    suspend fun rename(roomId: String, token: String?, name: String): ApiRes? =
        post(
            "/api/public/operator/rename",
            JSONObject().put("roomId", roomId).put("playerToken", token).put("name", name),
        )

    suspend fun revertScore(roomId: String, token: String?, logId: String): ApiRes? =
        post(
            "/api/public/operator/revertScore",
            JSONObject().put("roomId", roomId).put("playerToken", token).put("logId", logId),
        )

    suspend fun sortMembers(roomId: String, token: String?, memberIds: List<String>): ApiRes? =
        post(
            "/api/public/operator/sortMembers",
            JSONObject().put("roomId", roomId).put("memberIds", JSONArray(memberIds)),
            token,
        )
}

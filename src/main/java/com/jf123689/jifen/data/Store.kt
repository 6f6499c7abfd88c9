/*
 * Persists operator state in the private SharedPreferences file "operator": the last room and
 * login IDs, one remembered session, and per-room voice preferences. The session and voice
 * preferences are stored as JSON strings. Reads return "", null or a pair of nulls on missing or
 * unparsable data instead of throwing, and writes use apply(), which commits to disk
 * asynchronously.
 */
package com.jf123689.jifen.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * 本地持久化：最近登录 + 记忆会话(断点) + 每房间语音偏好。
 */
class Store(context: Context) {
    private val sp: SharedPreferences = context.getSharedPreferences("operator", Context.MODE_PRIVATE)

    /**
     * getString is nullable in its signature, so "" is also substituted there.
     */
    var lastRoomId: String
        get() = sp.getString("last_room_id", "") ?: ""
        set(value) = sp.edit().putString("last_room_id", value).apply()

    var lastLoginId: String
        get() = sp.getString("last_login_id", "") ?: ""
        set(value) = sp.edit().putString("last_login_id", value).apply()

    /**
     * A session is returned only when roomId, playerToken and the nested me object are all
     * present; for example, a stored object with an empty playerToken yields null.
     */
    fun loadSession(): Session? {
        val raw = sp.getString("session", null) ?: return null
        return try {
            val o = JSONObject(raw)
            val token = o.optString("playerToken")
            val me = o.optJSONObject("me")
            val room = o.optString("roomId")
            if (token.isEmpty() || me == null || room.isEmpty()) null else Session(room, token, me)
        } catch (e: Exception) {
            null
        }
    }

    fun saveSession(roomId: String, token: String, me: JSONObject) {
        // The me object is nested as an object so loadSession can recover it with optJSONObject.
        sp.edit().putString(
            "session",
            JSONObject().put("roomId", roomId).put("playerToken", token).put("me", me).toString()
        ).apply()
    }

    fun clearSession() {
        sp.edit().remove("session").apply()
    }

    // 某房间的语音偏好(enabled, voiceVer)；无记录或解析失败时均为 null。
    fun loadVoice(roomId: String): Pair<Boolean?, String?> {
        val raw = sp.getString("op_voice_$roomId", null) ?: return Pair(null, null)
        return try {
            val o = JSONObject(raw)
            // Only a real boolean counts; a missing value or a value of another type gives null,
            // and an empty voiceVer also becomes null.
            val enabled = if (o.opt("enabled") is Boolean) o.getBoolean("enabled") else null
            val ver = o.optString("voiceVer").ifEmpty { null }
            Pair(enabled, ver)
        } catch (e: Exception) {
            Pair(null, null)
        }
    }

    fun saveVoice(roomId: String, enabled: Boolean, voiceVer: String) {
        sp.edit().putString(
            "op_voice_$roomId",
            JSONObject().put("enabled", enabled).put("voiceVer", voiceVer).toString()
        ).apply()
    }
}

/*
 * Keeps the in-app notification inbox as a single JSON array string in SharedPreferences, newest
 * first and capped at 100 items. Each item holds a title, a body, a timestamp, a read flag and an
 * optional msg_id. Every operation reads the whole array, builds a new one and writes it back with
 * apply. readArray turns a missing or corrupt value into an empty list.
 */
package net.draratec.musteri

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object NotificationStore {
    private const val PREFS = "bus_push_store"
    private const val KEY_ITEMS = "items"
    private const val MAX_ITEMS = 100

    /**
     * Without a msg_id, repeats are detected by timestamp, title and body.
     */
    fun append(context: Context, title: String, body: String, timestampMs: Long = System.currentTimeMillis()) {
        appendIfNew(context, title, body, "", timestampMs)
    }

    fun appendIfNew(context: Context, title: String, body: String, msgId: String = "", timestampMs: Long = System.currentTimeMillis()) {
        val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val arr = readArray(prefs.getString(KEY_ITEMS, null))
        val normalizedMsgId = msgId.trim()
        // Ayni bildirimi iki kez listeye ekleme
        if (normalizedMsgId.isNotEmpty()) {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                if (item.optString("msg_id", "").trim() == normalizedMsgId) return
            }
        } else if (timestampMs > 0L) {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                if (item.optLong("", 0L) == timestampMs &&
                    item.optString("title", "") == title &&
                    item.optString("body", "") == body
                ) return
            }
        }
        val obj = JSONObject()
            .put("title", title)
            .put("body", body)
            .put("", timestampMs)
            .put("read", false)
        if (normalizedMsgId.isNotEmpty()) obj.put("msg_id", normalizedMsgId)
        // The new item goes first and older items are copied after it until 100 are reached. With
        // 100 stored, the oldest one is dropped.
        val out = JSONArray()
        out.put(obj)
        for (i in 0 until arr.length()) {
            if (out.length() >= MAX_ITEMS) break
            out.put(arr.getJSONObject(i))
        }
        prefs.edit().putString(KEY_ITEMS, out.toString()).apply()
    }

    /**
     * Items come back in stored order, newest first. Missing fields get defaults, so an item
     * without a title reads as "BUS".
     */
    fun list(context: Context): List<StoredNotification> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val arr = readArray(prefs.getString(KEY_ITEMS, null))
        val out = ArrayList<StoredNotification>(arr.length())
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            out.add(
                StoredNotification(
                    title = item.optString("title", "BUS"),
                    body = item.optString("body", ""),
                    timestampMs = item.optLong("", 0L),
                    read = item.optBoolean("read", false),
                    msgId = item.optString("msg_id", ""),
                )
            )
        }
        return out
    }

    /**
     * Parses the full list on each call.
     */
    fun unreadCount(context: Context): Int = list(context).count { !it.read }

    fun markAllRead(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val arr = readArray(prefs.getString(KEY_ITEMS, null))
        if (arr.length() == 0) return
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            // Each row is rebuilt from the known fields only, so any other keys on an item are not
            // carried over.
            val row = JSONObject()
                .put("title", item.optString("title", "BUS"))
                .put("body", item.optString("body", ""))
                .put("", item.optLong("", 0L))
                .put("read", true)
            val mid = item.optString("msg_id", "").trim()
            if (mid.isNotEmpty()) row.put("msg_id", mid)
            out.put(row)
        }
        prefs.edit().putString(KEY_ITEMS, out.toString()).apply()
    }

    /**
     * The index is the position in the stored array, the same order list returns. Out-of-range
     * indices return false and leave storage unchanged.
     */
    fun removeAt(context: Context, index: Int): Boolean {
        if (index < 0) return false
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val arr = readArray(prefs.getString(KEY_ITEMS, null))
        if (index >= arr.length()) return false
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            if (i == index) continue
            out.put(arr.getJSONObject(i))
        }
        prefs.edit().putString(KEY_ITEMS, out.toString()).apply()
        return true
    }

    fun clear(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().remove(KEY_ITEMS).apply()
    }

    /**
     * Null, blank or unparsable input yields an empty array, so a corrupt value is overwritten by
     * the next write.
     */
    private fun readArray(raw: String?): JSONArray {
        if (raw.isNullOrBlank()) return JSONArray()
        return runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
    }
}

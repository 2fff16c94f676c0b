/*
 * Stores one tunnel configuration as a JSON object in a fixed file under the app's files directory
 * and reads it back as a TunnelConfigParcel. save and load are synchronized on this object, so
 * they never interleave with each other, while exists and clear run without that lock. save writes
 * a temp file and renames it over the target, and load turns a missing, empty or unparsable file
 * into null instead of throwing.
 */
package com.bellavia.app.store

import android.content.Context
import android.util.Log
import com.bellavia.app.ipc.TunnelConfigParcel
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object ConfigCache {

    private const val TAG = "BerlogaConfigCache"
    private const val DIR = "berloga"
    private const val FILE = "last_config.json"

    /**
     * The directory is created on every call, so save can write without checking for it first.
     */
    private fun file(context: Context): File {
        val dir = File(context.filesDir, DIR)
        dir.mkdirs()
        return File(dir, FILE)
    }

    /** Существует ли непустой кэш. */
    fun exists(context: Context): Boolean {
        val f = file(context)
        return f.exists() && f.length() > 0
    }

    /**
     * Сохраняет конфиг: пишет во временный файл и rename-ит; если rename не удался,
     * пишет в целевой файл напрямую.
     */
    @Synchronized
    fun save(context: Context, cfg: TunnelConfigParcel) {
        runCatching {
            val json = JSONObject().apply {
                put("v", 1)
                put("singBoxConfigJson", cfg.singBoxConfigJson)
                // A null xray config is written as JSON null, which load detects with isNull and
                // turns back into null.
                put("xrayConfigJson", cfg.xrayConfigJson ?: JSONObject.NULL)
                put("mtu", cfg.mtu)
                put("splitMode", cfg.splitMode)
                put("splitPackages", JSONArray(cfg.splitPackages))
                put("killSwitch", cfg.killSwitch)
                put("nodeId", cfg.nodeId)
                put("country", cfg.country)
                put("protocol", cfg.protocol)
                put("core", cfg.core)
            }
            val target = file(context)
            // The temp file sits in the same directory as the target, so the rename happens within
            // one directory.
            val tmp = File(target.parentFile, "$FILE.tmp")
            tmp.writeText(json.toString())
            // When renameTo returns false, the same JSON is written straight to the target and the
            // temp file is removed.
            if (!tmp.renameTo(target)) {
                target.writeText(json.toString())   // fallback без rename-гарантии
                tmp.delete()
            }
        }.onFailure { Log.w(TAG, "save: ${it.message}") }
    }

    /**
     * @return кэш, или null если файла нет ИЛИ он битый/пустой.
     */
    @Synchronized
    fun load(context: Context): TunnelConfigParcel? = runCatching {
        val f = file(context)
        // Because runCatching is inline, this return exits load itself with null and skips the
        // failure log.
        if (!f.exists() || f.length() == 0L) return null
        val root = JSONObject(f.readText())
        // Only singBoxConfigJson is required, since getString throws and load yields null without
        // it; missing fields fall back to mtu 1500, splitMode 0, killSwitch false, core 1 and
        // empty strings.
        TunnelConfigParcel(
            singBoxConfigJson = root.getString("singBoxConfigJson"),
            xrayConfigJson = if (root.isNull("xrayConfigJson")) null
                             else root.getString("xrayConfigJson"),
            mtu = root.optInt("mtu", 1500),
            splitMode = root.optInt("splitMode", 0),
            splitPackages = root.optJSONArray("splitPackages").toStringList(),
            killSwitch = root.optBoolean("killSwitch", false),
            nodeId = root.optString("nodeId", ""),
            country = root.optString("country", ""),
            protocol = root.optString("protocol", ""),
            core = root.optInt("core", 1)
        )
    }.onFailure { Log.w(TAG, "load: ${it.message}") }.getOrNull()

    /** Удаляет кэш. */
    fun clear(context: Context) {
        runCatching { file(context).delete() }
    }

    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        // Empty entries are dropped, so ["a", "", "b"] becomes [a, b].
        return (0 until length()).map { optString(it) }.filter { it.isNotEmpty() }
    }
}

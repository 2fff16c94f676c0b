/*
 * Reads and writes the app's toggles and split settings in a private SharedPreferences file
 * through the application context. Each getter returns false or MODE_OFF when its key was never
 * written. Setters commit with apply, which writes to disk in the background.
 */
package com.bellavia.app.store

import android.content.Context
import android.content.SharedPreferences

import com.bellavia.app.split.SplitState

/** Настройки БЕРЛОГА, хранятся локально в SharedPreferences. */
object Prefs {

    private const val FILE = "berloga_prefs"
    private const val K_ALWAYS_ON = "always_on"
    private const val K_AUTOSTART = "autostart"
    private const val K_KILL = "kill_switch"
    private const val K_SPLIT_MODE = "split_mode"
    private const val K_SPLIT_PKGS = "split_packages"

    private fun sp(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun alwaysOn(context: Context): Boolean = sp(context).getBoolean(K_ALWAYS_ON, false)
    fun autostart(context: Context): Boolean = sp(context).getBoolean(K_AUTOSTART, false)
    fun killSwitch(context: Context): Boolean = sp(context).getBoolean(K_KILL, false)

    /**
     * This is the only setter for K_AUTOSTART, so through this object autostart always equals the
     * last always-on value written.
     */
    fun setAlwaysOn(context: Context, value: Boolean) {
        // Always-on и autostart переключаются вместе.
        sp(context).edit().putBoolean(K_ALWAYS_ON, value).putBoolean(K_AUTOSTART, value).apply()
    }

    fun setKillSwitch(context: Context, value: Boolean) {
        sp(context).edit().putBoolean(K_KILL, value).apply()
    }

    /**
     * The list is stored as a string set, so duplicate package names collapse and their order is
     * not kept.
     */
    fun setSplit(context: Context, mode: Int, packages: List<String>) {
        sp(context).edit()
            .putInt(K_SPLIT_MODE, mode)
            .putStringSet(K_SPLIT_PKGS, packages.toSet())
            .apply()
    }

    fun splitMode(context: Context): Int = sp(context).getInt(K_SPLIT_MODE, SplitState.MODE_OFF)
}

/*
 * Stores three API keys in private shared preferences, trimming each before saving and applying
 * writes asynchronously.
 */
package app.elnelio

import android.content.Context
import android.content.SharedPreferences

class KeyVault(ctx: Context) {
    private val sp: SharedPreferences = ctx.getSharedPreferences("elnelio_keys", Context.MODE_PRIVATE)
    /**
     * Each getter returns an empty string when that key was never saved.
     */
    fun getTmdb(): String = sp.getString("tmdb_key", "") ?: ""
    fun putTmdb(v: String) { sp.edit().putString("tmdb_key", v.trim()).apply() }
    fun getKp(): String = sp.getString("kp_key", "") ?: ""
    fun putKp(v: String) { sp.edit().putString("kp_key", v.trim()).apply() }
    fun getOmdb(): String = sp.getString("omdb_key", "") ?: ""
    fun putOmdb(v: String) { sp.edit().putString("omdb_key", v.trim()).apply() }
}

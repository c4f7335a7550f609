package com.solrivia.mobile.js

import android.content.Context
import com.solrivia.mobile.js.modules.LocalStorageBase

/**
 * The bundle's localStorage, kept in the app's SharedPreferences so it survives restarts.
 */
class AndroidLocalStorage(context: Context) : LocalStorageBase() {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    // A null value removes the key.
    override suspend fun setItem(key: String, value: String?) {
        preferences.edit().putString(key, value).commit()
    }

    override suspend fun getItem(key: String): String? = preferences.getString(key, null)

    companion object {
        private const val PREFERENCES_NAME = "solrivia_local_storage"
    }
}

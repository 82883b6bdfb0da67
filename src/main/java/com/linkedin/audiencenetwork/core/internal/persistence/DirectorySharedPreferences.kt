/*
 * Keeps a per-key record of which DataStorageType holds that key's value, in its own private
 * shared-preferences file. Every call switches to the injected IO coroutine context. Types are
 * stored as enum names and parsed back on read.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import android.content.SharedPreferences
import com.linkedin.audiencenetwork.core.CoroutineContextType
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * This class stores the directory information in shared preferences.
 *
 * It is only used in storing types of directory (e.g. shared preferences, file) under which each key is persisted.
 */
class DirectorySharedPreferences(
    private val appContext: Context,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext
) {

    /**
     * Opened once, during construction, on the constructing thread rather than on the IO context.
     */
    private var sharedPreferences: SharedPreferences =
        appContext.getSharedPreferences(
            "linkedinAudienceNetworkDirectorySharedPreferences",
            Context.MODE_PRIVATE
        )

    suspend fun getDirectorySharedPreferences(): SharedPreferences = withContext(ioCoroutineContext) {
        sharedPreferences
    }

    suspend fun containsInDirectory(key: String): Boolean = withContext(ioCoroutineContext) {
        sharedPreferences.contains(key)
    }

    suspend fun getFromDirectory(key: String): DataStorageType? = withContext(ioCoroutineContext) {
        if (containsInDirectory(key)) {
            // A stored string that is not an enum name, such as one written elsewhere, makes
            // valueOf throw IllegalArgumentException.
            sharedPreferences.getString(key, null)?.let { DataStorageType.valueOf(it) }
        } else {
            null
        }
    }

    suspend fun storeInDirectory(key: String, dataStorageType: DataStorageType): Boolean = withContext(ioCoroutineContext) {
        // toString on an enum yields its name, so FILE is stored as "FILE", which valueOf reads
        // back. commit writes synchronously and returns false if the write fails.
        sharedPreferences.edit().putString(key, dataStorageType.toString()).commit()
    }

    suspend fun removeFromDirectory(key: String): Boolean = withContext(ioCoroutineContext) {
        sharedPreferences.edit().remove(key).commit()
    }
}

/*
 * Keeps one boolean flag in a private SharedPreferences file, so it outlives the process.
 * initializeForShutdown writes it, and isInitializedForShutdown reads it, giving false until it
 * has been written.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.Context
import android.content.SharedPreferences

/**
 * General helper functions for the Audience Network SDK.
 */
internal object ServiceUtils {
    private const val INIT_FOR_SHUTDOWN_SHARED_PREFERENCES_NAME = "init_for_shutdown_shared_preferences"
    private const val INITIALIZATION_FOR_SHUTDOWN_KEY = "initialization_for_shutdown"

    private fun getStorageStateSharedPreferences(appContext: Context): SharedPreferences {
        return appContext.getSharedPreferences(
            INIT_FOR_SHUTDOWN_SHARED_PREFERENCES_NAME,
            Context.MODE_PRIVATE
        )
    }

    fun initializeForShutdown(appContext: Context, shouldInitializeForShutdown: Boolean) {
        // Skips the write when the stored value already matches; apply() updates memory at once
        // and saves to disk in the background.
        if (isInitializedForShutdown(appContext) != shouldInitializeForShutdown) {
            getStorageStateSharedPreferences(appContext).edit()
                .putBoolean(INITIALIZATION_FOR_SHUTDOWN_KEY, shouldInitializeForShutdown).apply()
        }
    }

    fun isInitializedForShutdown(appContext: Context) = getStorageStateSharedPreferences(appContext)
        .getBoolean(INITIALIZATION_FOR_SHUTDOWN_KEY, false)
}

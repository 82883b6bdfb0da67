/*
 * Removes a key from the backend the given storage type names and returns that backend's result.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

internal suspend fun KeyValueStoreImpl.removeFromStorage(storage: DataStorageType, key: String): Boolean =
    when (storage) {
        DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.remove(key)
        DataStorageType.FILE -> fileStorage.remove(key)
    }

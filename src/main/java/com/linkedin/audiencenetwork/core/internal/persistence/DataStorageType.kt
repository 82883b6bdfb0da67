package com.linkedin.audiencenetwork.core.internal.persistence

/**
 * An enum class to contain different types of data storage mechanism supported in this key value store.
 *
 * For more information, please visit the [Android Data and File Storage Overview](https://developer.android.com/guide/topics/data)
 */
enum class DataStorageType {
    /**
     * Names are stored as directory values, so renaming a constant breaks valueOf on saved
     * entries.
     */
    SHARED_PREFERENCES,
    FILE
}

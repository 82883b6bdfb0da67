/*
 * Stores typed values under string keys, sending each value either to a preferences-backed store
 * or to a file store, and records which store holds each key in a separate directory. Every read
 * asks the directory for the key's store and then queries only that store, so a key with no
 * directory entry reads as null. Every write removes any existing entry for the key, writes to the
 * chosen store, and then records that store in the directory, deleting the new value again if the
 * directory cannot record it. All work runs on the injected IO coroutine context.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Implementation of [KeyValueStore].
 *
 * When [put] is called with a [JSONObject], a [ByteArray] or an [InputStream], we calculate the data size of the
 * given object to choose the storage mechanism. If the data takes two or more whole megabytes, we will store it in
 * [FileStorage], otherwise, it will be stored in [SharedPreferencesStorage]. All other values are stored in
 * [SharedPreferencesStorage].
 *
 * We use [DirectorySharedPreferences] to keep track of where a data object was saved in [put].
 */
class KeyValueStoreImpl(
    appContext: Context,
    moduleName: String,
    @ModuleType("CORE_MODULE")
    private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val mutex: Mutex,
    gson: Gson
) : KeyValueStore {

    /**
     * Only values written through putInFile land here, which means JSON objects, byte arrays and
     * streams that dataIsLarge reports as large.
     */
    internal val fileStorage: FileStorage =
        FileStorage(appContext, moduleName, logger, ioCoroutineContext, liUncaughtExceptionHandler)

    internal val sharedPreferencesStorage: SharedPreferencesStorage =
        SharedPreferencesStorage(
            appContext,
            moduleName,
            logger,
            ioCoroutineContext,
            liUncaughtExceptionHandler,
            gson
        )

    /**
     * Maps each key to the DataStorageType that holds it. Reads, contains and remove all consult
     * it first, so a value present in a store but absent from the directory cannot be reached
     * through this class.
     */
    private val directorySharedPreferences: DirectorySharedPreferences =
        DirectorySharedPreferences(appContext, ioCoroutineContext)

    companion object {
        // Divisor used by dataIsLarge, 1,048,576 bytes. For example, 1,572,864 bytes divides to 1,
        // which is not above 1, so the value goes to preferences; 2,097,152 bytes divides to 2 and
        // goes to a file.
        private const val BytesInMb: Int = 1024 * 1024
    }

    /**
     * The store initialization runs in the background under the injected mutex. The constructor
     * returns without waiting for it, and none of the get or put methods shown take this mutex.
     */
    init {
        val scope = CoroutineScope(ioCoroutineContext)
        scope.launch {
            mutex.withLock {
                initializeStores()
            }
        }
    }

    /**
     * The directory lookup picks the store to read from, and a missing entry short-circuits to
     * null without touching either store.
     */
    override suspend fun getByteArray(key: String): ByteArray? = withContext(ioCoroutineContext) {
        when (getStorageInformation(key)) {
            DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, ByteArray::class)
            DataStorageType.FILE -> fileStorage.get(key, ByteArray::class)
            null -> null
        }
    }

    override suspend fun getInputStream(key: String): InputStream? = withContext(ioCoroutineContext) {
        when (getStorageInformation(key)) {
            DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, InputStream::class)
            DataStorageType.FILE -> fileStorage.get(key, InputStream::class)
            null -> null
        }
    }

    override suspend fun getJSONObject(key: String): JSONObject? = withContext(ioCoroutineContext) {
        when (getStorageInformation(key)) {
            DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(
                key,
                JSONObject::class
            )
            DataStorageType.FILE -> fileStorage.get(key, JSONObject::class)
            null -> null
        }
    }

    /**
     * Booleans are only ever written to the preferences store, so a FILE entry for this key holds
     * some other type, and the method returns null instead of reading the file.
     */
    override suspend fun getBoolean(key: String): Boolean? = withContext(ioCoroutineContext) {
        when (getStorageInformation(key)) {
            DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(
                key,
                Boolean::class
            )
            DataStorageType.FILE -> null
            null -> null
        }
    }

    override suspend fun getInt(key: String): Int? = withContext(ioCoroutineContext) {
        when (getStorageInformation(key)) {
            DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, Int::class)
            DataStorageType.FILE -> null
            null -> null
        }
    }

    override suspend fun getLong(key: String): Long? = withContext(ioCoroutineContext) {
        when (getStorageInformation(key)) {
            DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, Long::class)
            DataStorageType.FILE -> null
            null -> null
        }
    }

    override suspend fun getFloat(key: String): Float? = withContext(ioCoroutineContext) {
        when (getStorageInformation(key)) {
            DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, Float::class)
            DataStorageType.FILE -> null
            null -> null
        }
    }

    /**
     * The element class is handed on to the preferences store's getSet. Sets are never written to
     * files, so a FILE entry yields null.
     */
    override suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<T>? = withContext(ioCoroutineContext) {
        when (getStorageInformation(key)) {
            DataStorageType.SHARED_PREFERENCES -> getSetFromSharedPreferencesStorage(key, elementClass)
            DataStorageType.FILE -> null
            null -> null
        }
    }

    override suspend fun getString(key: String): String? = withContext(ioCoroutineContext) {
        when (getStorageInformation(key)) {
            DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, String::class)
            DataStorageType.FILE -> null
            null -> null
        }
    }

    /**
     * Data models come back through the preferences store's own getDataModel rather than the
     * generic get used by the other readers.
     */
    override suspend fun <T : DataModel> getDataModel(key: String, modelClass: KClass<T>): T? = withContext(ioCoroutineContext) {
        when (getStorageInformation(key)) {
            DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.getDataModel(key, modelClass)
            DataStorageType.FILE -> null
            null -> null
        }
    }

    /**
     * Scalars, strings, sets and data models skip the size check and always go to the preferences
     * store.
     */
    override suspend fun put(key: String, value: Int): Boolean = withContext(ioCoroutineContext) {
        putInSharedPreferencesStorage(key, value)
    }

    override suspend fun put(key: String, value: Long): Boolean = withContext(ioCoroutineContext) {
        putInSharedPreferencesStorage(key, value)
    }

    override suspend fun put(key: String, value: Float): Boolean = withContext(ioCoroutineContext) {
        putInSharedPreferencesStorage(key, value)
    }

    override suspend fun put(key: String, value: Boolean): Boolean = withContext(ioCoroutineContext) {
        putInSharedPreferencesStorage(key, value)
    }

    override suspend fun put(key: String, value: String): Boolean = withContext(ioCoroutineContext) {
        putInSharedPreferencesStorage(key, value)
    }

    override suspend fun <T : Any> put(key: String, value: Set<T>, elementClass: KClass<T>): Boolean = withContext(ioCoroutineContext) {
        putSetInSharedPreferencesStorage(key, value, elementClass)
    }

    /**
     * The JSON size is measured from its string form encoded with Kotlin's default UTF-8 charset,
     * so non-ASCII text counts more than one byte per character.
     */
    override suspend fun put(key: String, data: JSONObject): Boolean = withContext(ioCoroutineContext) {
        if (!dataIsLarge(data)) {
            putInSharedPreferencesStorage(key, data)
        } else {
            putInFile(key, data)
        }
    }

    /**
     * Same rule as the JSON overload with the branches swapped: two or more whole megabytes go to
     * a file, anything smaller goes to preferences.
     */
    override suspend fun put(key: String, data: ByteArray): Boolean = withContext(ioCoroutineContext) {
        if (dataIsLarge(data)) {
            putInFile(key, data)
        } else {
            putInSharedPreferencesStorage(key, data)
        }
    }

    override suspend fun put(key: String, stream: InputStream): Boolean = withContext(ioCoroutineContext) {
        // The caller's stream is read once and closed here. The size check and the storage read
        // this in-memory copy, which rewinds, so any kind of stream is stored whole.
        val data = ByteArrayInputStream(stream.use { it.readBytes() })
        if (!dataIsLarge(data)) {
            putInSharedPreferencesStorage(key, data)
        } else {
            putInFile(key, data)
        }
    }

    /**
     * The model is passed as a plain value, so the preferences store decides how to encode it.
     */
    override suspend fun put(key: String, model: DataModel): Boolean = withContext(ioCoroutineContext) {
        putInSharedPreferencesStorage(key, model)
    }

    /**
     * Returns false when the directory has no entry for the key, and in that case neither store is
     * touched.
     */
    override suspend fun remove(key: String): Boolean = withContext(ioCoroutineContext) {
        val type = getStorageInformation(key) ?: return@withContext false
        if (!directorySharedPreferences.containsInDirectory(key)) return@withContext false

        // The directory entry is dropped before the stored value. If dropping it fails, the value
        // stays in its store and false is returned.
        if (directorySharedPreferences.removeFromDirectory(key)) {
            remove(key, type)
        } else {
            false
        }
    }

    /**
     * The store's own contains is asked as well, so a directory entry whose value has gone missing
     * reports false.
     */
    override suspend fun contains(key: String): Boolean = withContext(ioCoroutineContext) {
        when (getStorageInformation(key)) {
            DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.contains(key)
            DataStorageType.FILE -> fileStorage.contains(key)
            null -> false
        }
    }

    /**
     * Files are only cleared after the preferences store clears successfully. A failure there
     * returns false straight away and leaves the files untouched.
     */
    override suspend fun clear(): Boolean = withContext(ioCoroutineContext) {
        if (!sharedPreferencesStorage.clearAll()) return@withContext false
        fileStorage.clearAll()
    }

    /**
     * Only the file store needs initializing here. The result is ignored by the launch in init.
     */
    private suspend fun initializeStores(): Boolean = withContext(ioCoroutineContext) {
        fileStorage.initializeAll()
    }

    // Counts whole megabytes; an InputStream is read to the end and closed.
    private fun <T> dataIsLarge(data: T): Boolean = when (data) {
        is JSONObject -> data.toString().toByteArray().size
        is ByteArray -> data.size
        is InputStream -> data.use { it.readBytes() }.size
        else -> 1
    }.div(BytesInMb) > 1

    /**
     * The public remove runs first, so an older value under the same key is deleted even if it
     * lives in the preferences store. The directory is then pointed at FILE only after the file
     * write succeeds.
     */
    private suspend fun <T : Any> putInFile(key: String, data: T): Boolean = withContext(ioCoroutineContext) {
        remove(key)

        if (fileStorage.put(key, data)) {
            storeInDirectory(key, DataStorageType.FILE)
        } else {
            false
        }
    }

    /**
     * A thin wrapper that passes the requested class to the preferences store, which decides how
     * to decode the value as that type.
     */
    private suspend fun <T : Any> getFromSharedPreferencesStorage(key: String, valueType: KClass<T>): T? = withContext(ioCoroutineContext) {
        sharedPreferencesStorage.get(key, valueType)
    }

    private suspend fun <T : Any> getSetFromSharedPreferencesStorage(key: String, elementClass: KClass<T>): Set<T>? = withContext(ioCoroutineContext) {
        sharedPreferencesStorage.getSet(key, elementClass)
    }

    /**
     * Follows the same sequence as putInFile: clear any old entry in either store, write the new
     * value, then record SHARED_PREFERENCES in the directory.
     */
    private suspend fun <T : Any> putInSharedPreferencesStorage(key: String, value: T): Boolean = withContext(ioCoroutineContext) {
        remove(key)
        if (sharedPreferencesStorage.put(key, value)) {
            storeInDirectory(key, DataStorageType.SHARED_PREFERENCES)
        } else {
            false
        }
    }

    /**
     * Matches putInSharedPreferencesStorage, except that elementClass goes to the preferences
     * store's putSet.
     */
    private suspend fun <T : Any> putSetInSharedPreferencesStorage(key: String, value: Set<T>, elementClass: KClass<T>): Boolean = withContext(ioCoroutineContext) {
        remove(key)
        if (sharedPreferencesStorage.putSet(key, value, elementClass)) {
            storeInDirectory(key, DataStorageType.SHARED_PREFERENCES)
        } else {
            false
        }
    }

    private suspend fun storeInDirectory(key: String, type: DataStorageType): Boolean = withContext(ioCoroutineContext) {
        // If the directory cannot record the key, the value just written is deleted again so it is
        // not left unreachable. The method then returns false, as the value cannot be read back.
        if (directorySharedPreferences.storeInDirectory(key, type)) {
            true
        } else {
            // The rollback uses the type-specific remove, so only the store that was just written
            // is cleaned. The directory is left unchanged because it never recorded this key.
            remove(key, type)
            false
        }
    }

    /**
     * Deletes from one store without touching the directory. Callers handle the directory
     * themselves, either beforehand as in the public remove or not at all as in the rollback.
     */
    private suspend fun remove(key: String, type: DataStorageType): Boolean = withContext(ioCoroutineContext) {
        when (type) {
            DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.remove(key)
            DataStorageType.FILE -> fileStorage.remove(key)
        }
    }

    /**
     * Returns null for a key that has never been stored or has already been removed, and every
     * get, contains and remove treats that as absent.
     */
    private suspend fun getStorageInformation(key: String): DataStorageType? = withContext(ioCoroutineContext) {
        directorySharedPreferences.getFromDirectory(key)
    }
}

package com.linkedin.audiencenetwork.core.internal.persistence

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "SharedPreferencesStorage"

/**
 * Implementation of a simple persistent key-value store on [SharedPreferences]
 *
 * @param appContext The applications context
 * @param moduleName the name of the module using the storage. This prevents values stored under a key in one module from being overwritten by another module.
 * @param liUncaughtExceptionHandler - The SDKs UncaughtExceptionHandler instance
 */
@SuppressLint("ApplySharedPref")
class SharedPreferencesStorage internal constructor(
    private val appContext: Context,
    moduleName: String,
    @ModuleType("CORE_MODULE")
    private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val gson: Gson
) {
    // Each module gets its own SharedPreferences file.
    private val linkedinAudienceNetworkKeyValueStoreSharedPreferences =
        "linkedinAudienceNetworkKeyValueStoreSharedPreferencesFor$moduleName"

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private fun getMySharedPreferences() =
        appContext.getSharedPreferences(linkedinAudienceNetworkKeyValueStoreSharedPreferences, Context.MODE_PRIVATE)

    /**
     * The preferences file is opened on first access, not at construction.
     */
    internal val sharedPreferences by lazy { getMySharedPreferences() }

    /**
     * Remove the value stored under the key.
     */
    suspend fun remove(key: String) = withContext(ioCoroutineContext) {
        // Removing an absent key skips the write and reports success.
        if (sharedPreferences.contains(key)) {
            sharedPreferences.edit().remove(key).commit()
        } else {
            true
        }
    }

    /**
     * Check to see if the key is associated with any value
     */
    suspend fun contains(key: String) = withContext(ioCoroutineContext) {
        sharedPreferences.contains(key)
    }

    /**
     * Returns the value stored under the key.
     *
     * Providing the type of the expected value is needed since all values are stored as strings, so the
     * stored string has no type info telling whether to parse it as a [String], [JSONObject] or [Int].
     *
     * @param key key for the value being retrieved.
     * @param valueType class type that represents the type of value stored with the specified key.
     * @return value stored with the specified key.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T : Any> get(
        key: String,
        valueType: KClass<T>
    ): T? {
        return withContext(ioCoroutineContext) {
            val value = when (valueType) {
                String::class -> {
                    sharedPreferences.getString(key, null)
                }
                Boolean::class -> {
                    // Lowercasing first accepts any casing of "true" or "false". Any other text
                    // yields null.
                    sharedPreferences.getString(key, null)?.lowercase()?.toBooleanStrictOrNull()
                }
                Int::class -> {
                    sharedPreferences.getString(key, null)?.toIntOrNull()
                }
                Long::class -> {
                    sharedPreferences.getString(key, null)?.toLongOrNull()
                }
                Float::class -> {
                    sharedPreferences.getString(key, null)?.toFloatOrNull()
                }
                // Malformed JSON is logged with its raw text and read as null instead of throwing.
                JSONObject::class -> {
                    try {
                        sharedPreferences.getString(key, null)?.let { JSONObject(it) }
                    } catch (e: JSONException) {
                        logger.warn(
                            TAG,
                            { "Error parsing JSONObject: " + sharedPreferences.getString(key, null) },
                            e
                        )
                        null
                    }
                }
                ByteArray::class -> {
                    // DEFAULT matches the flags used by put, so the encoded text round-trips to
                    // the original bytes.
                    sharedPreferences.getString(key, null)?.let { Base64.decode(it, Base64.DEFAULT) }
                }
                InputStream::class -> {
                    // Kotlin's toByteArray encodes as UTF-8, matching the UTF-8 reader that put
                    // uses to turn a stream into text.
                    sharedPreferences.getString(key, null)?.let { ByteArrayInputStream(it.toByteArray()) }
                }
                else -> {
                    // Unsupported types are logged and read as null, even when a value exists
                    // under the key.
                    logger.warn(TAG, { "Can't retrieve value for key: $key (with valueType: $valueType) as no matching type exists" })
                    null
                }
            }
            // A missing key or a string that doesn't parse as the requested type comes back as
            // null rather than throwing.
            value as? T
        }
    }

    /**
     * Returns the value stored under the key
     * @param key key for the value being retrieved.
     * @param valueType class type that represents the type of value stored with the specified key.
     * @return value as DataModel stored with the specified key.
     *
     * The stored JSON is converted back into the DataModel with Gson.
     */
    suspend fun <T : DataModel> getDataModel(key: String, valueType: KClass<T>): T? {
        return withContext(ioCoroutineContext) {
            val valueString = sharedPreferences.getString(key, null)
            // Returns null when the key is absent; otherwise Gson maps the stored JSON onto the
            // requested class.
            valueString?.let { gson.fromJson(valueString, valueType.java) }
        }
    }

    /**
     * Returns the value as a Set stored under the key.
     *
     * Only [String] elements are supported.
     *
     * @param key key for the value being retrieved.
     * @param elementClass the type of the leaf elements of the collection
     * @return Set<T> value stored with the specified key.
     */
    suspend fun <T : Any> getSet(
        key: String,
        elementClass: KClass<T>
    ): Set<T>? {
        return withContext(ioCoroutineContext) {
            when (elementClass) {
                String::class -> {
                    // The unchecked cast holds only because this branch is taken for String
                    // elements.
                    sharedPreferences.getStringSet(key, null)?.let {
                        @Suppress("UNCHECKED_CAST")
                        it as Set<T>
                    }
                }
                else -> {
                    logger.warn(TAG, { "Can't retrieve value for key: $key as no matching type exists" })
                    null
                }
            }
        }
    }

    /**
     * Store value under key.
     *
     * Currently supports common primitive types as well as [Collection]s, [DataModel]s, and [InputStream]s.
     *
     * @param key key for the value being stored.
     * @param value value being stored.
     * @return true if value is saved successfully.
     */
    suspend fun <T> put(key: String, value: T): Boolean {
        return withContext(ioCoroutineContext) {
            if (value is InputStream) {
                // Rewind the stream so that its whole content is read
                withContext(ioCoroutineContext) {
                    // Rewinds to the stream's last mark so content consumed before this call is
                    // stored too. This must run before the read below.
                    value.reset()
                }

                // use closes the reader, which also closes the caller's stream.
                val content = InputStreamReader(value, Charsets.UTF_8).buffered().use { it.readText() }
                sharedPreferences.edit().putString(key, content).commit()
                return@withContext true
            }

            val writeValue = when (value) {
                is String -> value
                is Boolean -> value.toString()
                is Int -> value.toString()
                is Long -> value.toString()
                is Float -> value.toString()
                is JSONObject -> value.toString()
                is ByteArray -> Base64.encodeToString(value, Base64.DEFAULT)
                is DataModel, is Collection<*> -> gson.toJson(value)
                else -> {
                    // Unsupported types are logged and nothing is written; false tells the caller
                    // the value wasn't stored.
                    logger.debug(TAG, { "Can't store value: $value (for key: $key) as no matching type exists" })
                    return@withContext false
                }
            }
            // commit writes synchronously, which is why every operation runs on the IO context.
            sharedPreferences.edit().putString(key, writeValue).commit()
            return@withContext true
        }
    }

    /**
     * Store Set<T> value under key. Only [String] elements are supported; for other element
     * types nothing is stored.
     *
     * @param key key for the value being stored.
     * @param value value being stored.
     * @param elementClass the class type of the leaf elements stored in the Collection
     * @return true if value is saved successfully.
     */
    suspend fun <T : Any> putSet(key: String, value: Set<T>, elementClass: KClass<T>): Boolean {
        return withContext(ioCoroutineContext) {
            when (elementClass) {
                String::class -> {
                    val edit = sharedPreferences.edit()
                    // Elements are stored by their toString() into a new set, so later changes to
                    // the caller's set don't reach the stored value.
                    edit.putStringSet(key, value.map { it.toString() }.toSet()).commit()
                    true
                }
                else -> {
                    logger.debug(TAG, { "Can't store value: $value as no matching type exists" })
                    false
                }
            }
        }
    }

    /**
     * clearAll persistent key-value store.
     */
    suspend fun clearAll(): Boolean = withContext(ioCoroutineContext) {
        // Clears only this module's preferences file. Other modules' files are untouched.
        sharedPreferences.edit().clear().commit()
    }
}

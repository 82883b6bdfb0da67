/*
 * Declares a coroutine-based key-value storage contract. Typed getters return nullable values.
 * Overloaded put methods, clear and remove each report their outcome as a Boolean.
 */
package com.linkedin.audiencenetwork.core.persistence

import com.linkedin.audiencenetwork.core.data.DataModel
import java.io.InputStream
import kotlin.reflect.KClass
import org.json.JSONObject

interface KeyValueStore {
    suspend fun clear(): Boolean

    suspend fun contains(key: String): Boolean

    suspend fun getBoolean(key: String): Boolean?
    suspend fun getByteArray(key: String): ByteArray?
    suspend fun getInt(key: String): Int?
    suspend fun getLong(key: String): Long?
    suspend fun getFloat(key: String): Float?
    suspend fun getString(key: String): String?
    suspend fun getJSONObject(key: String): JSONObject?
    suspend fun getInputStream(key: String): InputStream?
    suspend fun <T: DataModel> getDataModel(key: String, clazz: KClass<T>): T?
    suspend fun <T : Any> getSet(key: String, clazz: KClass<T>): Set<T>?

    suspend fun put(key: String, value: Boolean): Boolean
    suspend fun put(key: String, value: ByteArray): Boolean
    suspend fun put(key: String, value: Int): Boolean
    suspend fun put(key: String, value: Long): Boolean
    suspend fun put(key: String, value: Float): Boolean
    suspend fun put(key: String, value: String): Boolean
    suspend fun put(key: String, value: JSONObject): Boolean
    suspend fun put(key: String, value: InputStream): Boolean
    /**
     * A DataModel is stored without its class, so reading it back through getDataModel needs the
     * concrete class from the caller.
     */
    suspend fun put(key: String, value: DataModel): Boolean
    /**
     * Set's element type is erased at runtime, so clazz supplies the element class an
     * implementation needs. getSet takes the same parameter to rebuild the set on read.
     */
    suspend fun <T : Any> put(key: String, value: Set<T>, clazz: KClass<T>): Boolean

    suspend fun remove(key: String): Boolean
}

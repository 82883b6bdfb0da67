package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Supports reading / writing strings, json, byte arrays and input streams to file storage.
 */
internal class FileStorage(
    private val appContext: Context,
    private val moduleName: String,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
) {
    private val moduleDirectory = File(appContext.filesDir, moduleName)

    private fun getFileNameWithExtension(key: String, data: Any) = when (data) {
        is JSONObject -> "$key.json"
        is String, is ByteArray, is InputStream -> "$key.txt"
        else -> key
    }

    /**
     * Matches a stored file by the part of its name before the first dot (the whole name when it
     * has none), so key "a" finds "a.json" or "a.txt" whichever the listing returns first. It is
     * null when the directory is missing or nothing matches.
     */
    private fun getFileFromFileName(fileName: String) = moduleDirectory.listFiles { _, s ->
        s.substringBefore('.') == fileName
    }?.takeIf {
        it.isNotEmpty()
    }?.get(0)

    private suspend fun <T : Any> putInFile(key: String, value: T): Boolean = withContext(ioCoroutineContext) {
        val fileNameWithExtension = getFileNameWithExtension(key, value)
        val file = File(moduleDirectory, fileNameWithExtension)
        val fileOutputStream = try {
            // Opening truncates any existing file, so a write that fails later leaves the previous
            // value lost.
            FileOutputStream(file)
        } catch (e: Exception) {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                "FileStorage",
                exception = e,
            )
            logger.error(
                "FileStorage",
                { "Cannot put data with key $key as file with name $fileNameWithExtension is not accessible." },
                e,
            )
            return@withContext false
        }
        try {
            fileOutputStream.use {
                when (value) {
                    is InputStream -> value.use { inputStream ->
                        // Rewind to the marked position before copying
                        inputStream.reset()
                        // reset() rewinds to the caller's mark, so bytes read before put() are
                        // copied too. It throws if the stream is unmarked or unmarkable, which the
                        // catch below turns into false. An empty stream copies 0 bytes and returns
                        // false. use() closes the caller's stream in every case.
                        inputStream.copyTo(it) > 0
                    }

                    else -> when (value) {
                        is JSONObject -> value.toString().toByteArray()
                        is String -> value.toByteArray()
                        is ByteArray -> value
                        else -> null
                    }?.let { content ->
                        it.write(content)
                        true
                    } ?: false
                }
            }
        } catch (e: Exception) {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                "FileStorage",
                exception = e,
            )
            logger.error("FileStorage", { "Failed to put data with key $key in file $fileNameWithExtension." }, e)
            return@withContext false
        }
    }

    /**
     * Create directory of filesDir if not available
     *
     * @return Boolean denoting success / failure
     */
    suspend fun initializeAll(): Boolean = withContext(ioCoroutineContext) {
        // An existing directory counts as success without calling mkdirs().
        return@withContext moduleDirectory.exists() || moduleDirectory.mkdirs().also {
            if (!it) {
                logger.error(
                    "FileStorage",
                    { "Failed to initialize FileStorage" },
                    null,
                )
            }
        }
    }

    /**
     * Put a value in persistent storage at the given key.
     *
     * @param key The key.
     * @param value The value to be stored.
     * @return Boolean denoting success / failure
     */
    suspend fun <T : Any> put(key: String, value: T): Boolean = withContext(ioCoroutineContext) {
        // The directory must exist before FileOutputStream can create a file in it, so it is
        // created on each put.
        if (!initializeAll()) {
            logger.error(
                "FileStorage",
                { "Cannot put data with key $key as storage is not initialized successfully." },
                null,
            )
            false
        } else {
            putInFile(key, value)
        }
    }

    /**
     * Get a value in persistent storage at the given key.
     *
     * @param key The key.
     * @param valueType The expected type of value.
     * @return Value from persistent storage cast to valueType at key. Null if failure.
     */
    suspend fun <T : Any> get(key: String, valueType: KClass<T>): T? = withContext(ioCoroutineContext) {
        // Must stay in step with getFileNameWithExtension in put(). A JSONObject is read from
        // "key.json" and the other types from "key.txt", so a value is found only when read back
        // as a type mapping to the same extension.
        val fileNameWithExtension = when (valueType) {
            JSONObject::class -> "$key.json"
            InputStream::class, ByteArray::class, String::class -> "$key.txt"
            else -> key
        }

        val file = File(moduleDirectory, fileNameWithExtension)
        val fileInputStream = try {
            FileInputStream(file)
        } catch (e: Exception) {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                "FileStorage",
                { "Exception raised while accessing file with key $key" },
                e,
            )
            return@withContext null
        }
        try {
            val fileContent = fileInputStream.use { it.readBytes() }

            // The unchecked cast holds because each branch yields exactly the class requested.
            // Unsupported types give null.
            when (valueType) {
                String::class -> String(fileContent)
                JSONObject::class -> JSONObject(String(fileContent))
                ByteArray::class -> fileContent
                InputStream::class -> ByteArrayInputStream(fileContent)
                else -> null
            } as T?
        } catch (e: Exception) {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                "FileStorage",
                { "Exception raised while accessing file content with key $key" },
                e,
            )
            return@withContext null
        }
    }

    /**
     * Check if persistent storage contains a value at the given key.
     *
     * @return True if the value exists, false otherwise.
     */
    suspend fun contains(key: String): Boolean = withContext(ioCoroutineContext) {
        val file = getFileFromFileName(key)
        file != null && file.exists()
    }

    /**
     * Remove a value from persistent storage at the given key.
     *
     * @param fileName in file storage.
     * @return Boolean denoting success / failure
     */
    suspend fun remove(fileName: String): Boolean = withContext(ioCoroutineContext) {
        // A missing file is logged but still reported as success. A false result only means
        // delete() failed on an existing file.
        getFileFromFileName(fileName)?.delete() ?: run {
            logger.error("FileStorage", { "Could not delete file with name $fileName as file does not exist" }, null)
            true
        }
    }

    /**
     * Deletes the module directory together with all stored files.
     * @return Boolean denoting success / failure
     */
    suspend fun clearAll(): Boolean = withContext(ioCoroutineContext) {
        // Removes every key of this module. A later put() recreates the directory through
        // initializeAll().
        moduleDirectory.deleteRecursively()
    }
}

/*
 * Checks that the key-value store from coreComponent keeps each supported value type and gives it
 * back unchanged. The store is built with a RecordingNetworkService and keeps its data in the
 * app's files directory under Robolectric. The first test writes every type with put, reads each
 * back, then exercises contains, remove and clear. The second test checks that values of 2 MiB or
 * more are written to their own files in the "core" folder, that a value one byte smaller is not,
 * and that both read back byte for byte.
 */
package com.linkedin.audiencenetwork.core

import com.linkedin.audiencenetwork.RecordingNetworkService
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.coreComponent
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayInputStream
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class KeyValueStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = coreComponent(app, RecordingNetworkService()).keyValueStore()
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, the size at and above which the second test expects a
     * value to be written to its own file.
     */
    private val twoMiB = 2 * 1024 * 1024

    /**
     * Resolves a name inside filesDir/core; for example file("bytes.txt") is
     * filesDir/core/bytes.txt, where the large "bytes" value is expected to land.
     */
    private fun file(name: String) = File(File(app.filesDir, "core"), name)

    @Test
    fun everyDeclaredTypeIsPutReadRemovedAndCleared() = runBlocking {
        // The getDataModel check below compares with equals, so it passes only if AccessToken
        // equals by value.
        val token = AccessToken("t", 60, 1_000)
        assertTrue(store.put("boolean", true))
        assertTrue(store.put("int", 7))
        assertTrue(store.put("long", 8L))
        assertTrue(store.put("float", 1.5f))
        assertTrue(store.put("string", "text"))
        assertTrue(store.put("json", JSONObject().put("a", 1)))
        assertTrue(store.put("bytes", byteArrayOf(0, -1, 2)))
        // Two stream sources, one in memory and one backed by a file, show that put reads either
        // kind to the end before returning.
        assertTrue(store.put("stream", ByteArrayInputStream("streamed".toByteArray())))
        assertTrue(store.put("fileStream", File(app.cacheDir, "small").apply { writeText("from a file") }.inputStream()))
        assertTrue(store.put("model", token))
        // A set needs its element class on put as well as on getSet.
        assertTrue(store.put("set", setOf("x", "y"), String::class))

        assertEquals(true, store.getBoolean("boolean"))
        assertEquals(7, store.getInt("int"))
        assertEquals(8L, store.getLong("long"))
        assertEquals(1.5f, store.getFloat("float"))
        assertEquals("text", store.getString("string"))
        assertEquals(1, store.getJSONObject("json")!!.getInt("a"))
        assertArrayEquals(byteArrayOf(0, -1, 2), store.getByteArray("bytes"))
        assertEquals("streamed", store.getInputStream("stream")!!.readBytes().decodeToString())
        assertEquals("from a file", store.getInputStream("fileStream")!!.readBytes().decodeToString())
        assertEquals(token, store.getDataModel("model", AccessToken::class))
        assertEquals(setOf("x", "y"), store.getSet("set", String::class))

        assertTrue(store.contains("int"))
        // The first remove reports true; after it the key is absent, getInt gives null rather than
        // 0, and a second remove reports false.
        assertTrue(store.remove("int"))
        assertFalse(store.contains("int"))
        assertNull(store.getInt("int"))
        assertFalse(store.remove("int"))
        assertNull(store.getJSONObject("missing"))
        assertNull(store.getInputStream("missing"))

        // clear is checked on two different types to show it drops every key, not one kind.
        assertTrue(store.clear())
        assertFalse(store.contains("string"))
        assertNull(store.getByteArray("bytes"))
    }

    @Test
    fun twoMiBOrMoreGoToFilesAndReadBackTheSame() = runBlocking {
        // The seeded Random(1) gives the same bytes on every run; justBelow is 2,097,151 bytes,
        // exactly one under the threshold.
        val bytes = Random(1).nextBytes(twoMiB)
        val justBelow = bytes.copyOf(twoMiB - 1)
        // The payload alone is twoMiB characters, so the serialized JSON with braces and key is
        // over the threshold.
        val json = JSONObject().put("payload", "j".repeat(twoMiB))
        assertTrue(store.put("bytes", bytes))
        assertTrue(store.put("below", justBelow))
        assertTrue(store.put("json", json))
        // Reversing the bytes makes the stream's content differ from the "bytes" value, so a
        // mix-up between keys would fail.
        assertTrue(store.put("stream", ByteArrayInputStream(bytes.reversedArray())))
        assertTrue(store.put("fileStream", File(app.cacheDir, "large").apply { writeBytes(bytes) }.inputStream()))

        // Large byte arrays are expected as key plus ".txt" and JSON as key plus ".json"; the
        // just-below value gets no file.
        assertTrue(file("bytes.txt").isFile)
        assertFalse(file("below.txt").exists())
        assertTrue(file("json.json").isFile)
        assertArrayEquals(bytes, store.getByteArray("bytes"))
        assertArrayEquals(justBelow, store.getByteArray("below"))
        assertEquals(json.toString(), store.getJSONObject("json").toString())
        assertArrayEquals(bytes.reversedArray(), store.getInputStream("stream")!!.readBytes())
        assertArrayEquals(bytes, store.getInputStream("fileStream")!!.readBytes())

        // A file with no extension in the folder must not stop contains from finding the
        // file-backed key.
        file("stray").writeText("no dot in its name")
        assertTrue(store.contains("bytes"))
        // Overwriting a file-backed key with a small value must delete the old file and return the
        // new value.
        assertTrue(store.put("bytes", "small now"))
        assertFalse(file("bytes.txt").exists())
        assertEquals("small now", store.getString("bytes"))
    }
}

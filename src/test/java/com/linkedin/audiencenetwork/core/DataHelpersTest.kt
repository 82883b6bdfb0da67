/*
 * Tests small data helpers on their own: JSON encoding for query values, list building from JSON
 * arrays, timestamp arithmetic and time zones, and permission checks. A core component around a
 * RecordingNetworkService supplies the logger, clock and exception handler they need.
 */
package com.linkedin.audiencenetwork.core

import android.Manifest
import com.linkedin.audiencenetwork.RecordingNetworkService
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.data.ListDataBuilder
import com.linkedin.audiencenetwork.core.internal.CapabilitiesHelperImpl
import com.linkedin.audiencenetwork.core.internal.RestliEncoder
import com.linkedin.audiencenetwork.core.internal.auth.AccessTokenBuilder
import com.linkedin.audiencenetwork.coreComponent
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataHelpersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val component = coreComponent(app, RecordingNetworkService())

    @Test
    fun restliEncodingOfNestedJson() {
        val json = Json.parseToJsonElement("""{"a":[1,"x y"],"b":{"c":true,"d":"1&2"}}""")
        // Traced through the encoder: the object becomes (a:...,b:...) and the array becomes
        // List(...). Strings lose their quotes, a space becomes + and & becomes %26, so "x y"
        // turns into x+y and "1&2" into 1%262.
        assertEquals("(a:List(1,x+y),b:(c:true,d:1%262))", RestliEncoder.getEncodedValue(json))
    }

    @Test
    fun listDataBuilderConvertsNumbersAndBuildsDataModels() {
        // JSON numbers become Float, so 1 gives 1f and 2.5 gives 2.5f; a null array gives an empty
        // list.
        assertEquals(listOf(1f, 2.5f), ListDataBuilder.get<Float>(JSONArray("[1, 2.5]")))
        assertEquals(listOf("a", "b"), ListDataBuilder.get<String>(JSONArray("[\"a\",\"b\"]")))
        assertEquals(emptyList<String>(), ListDataBuilder.get<String>(null))

        val tokens = JSONArray("""[{"token":"t","expiresInSeconds":60}]""")
        val builder = AccessTokenBuilder(component.logcatLogger(), component.clock())
        // The builder turns each JSON object into an AccessToken; with 60 seconds to expiry,
        // expiration is the retrieval time plus 60 × 1000 = 60_000 ms.
        val token = ListDataBuilder.get<AccessToken>(tokens, builder).single()
        assertEquals("t", token.token)
        assertEquals(token.tokenRetrievalTimestamp + 60_000, token.expirationTimeInMillis())

        // Without a builder, objects cannot become AccessTokens and a string cannot become an Int;
        // both throw JSONException.
        assertThrows(JSONException::class.java) { ListDataBuilder.get<AccessToken>(tokens) }
        assertThrows(JSONException::class.java) { ListDataBuilder.get<Int>(JSONArray("[\"a\"]")) }
    }

    @Test
    fun timestampArithmeticAndComparisons() {
        val start = Timestamp(1_000_000, "Europe/Paris")
        // Adding or subtracting millis keeps the zone, and the difference is absolute: 500 in
        // either direction.
        val later = start + 500
        assertEquals(Timestamp(1_000_500, "Europe/Paris"), later)
        assertEquals(start, later - 500)
        assertEquals(500, start.getAbsoluteDifferenceInMillis(later))
        assertEquals(500, later.getAbsoluteDifferenceInMillis(start))
        assertTrue(start isLessThan later)
        assertTrue(later isGreaterThan start)
        assertTrue(start isLessThanOrEqualsTo start)
        assertTrue(start isGreaterThanOrEqualsTo start)
        assertFalse(later isLessThanOrEqualsTo start)
        // At 1_000_000 ms after the epoch, Paris was one hour ahead of UTC, so toLocal adds
        // 3_600_000; an unknown zone id adds nothing.
        assertEquals(1_000_000 + 3_600_000L, start.toLocal())
        assertEquals(1_000_000L, Timestamp(1_000_000, "No/SuchZone").toLocal())
    }

    @Test
    fun permissionsAreAskedOnlyForPermissionNames() {
        // Only full permission names count: the bare "ACCESS_NETWORK_STATE", the empty string and
        // an ungranted CAMERA all give false.
        val capabilities = CapabilitiesHelperImpl(app, component.liUncaughtExceptionHandler())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        assertEquals(true, capabilities.isPermissionGranted(Manifest.permission.ACCESS_NETWORK_STATE))
        assertEquals(false, capabilities.isPermissionGranted(Manifest.permission.CAMERA))
        assertEquals(false, capabilities.isPermissionGranted("ACCESS_NETWORK_STATE"))
        assertEquals(false, capabilities.isPermissionGranted(""))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        assertEquals(true, capabilities.isPermissionGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        // A permission group name counts as granted once one of its members, here BLUETOOTH_SCAN,
        // is granted.
        assertEquals(true, capabilities.isPermissionGranted("android.permission-group.NEARBY_DEVICES"))
    }
}

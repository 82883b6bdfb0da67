/*
 * Produces the bidder token on the IO context by taking the client JSON from the current
 * component's LanSdkDataProvider and Base64-encoding its UTF-8 bytes. When CoreServiceProvider has
 * no component, it logs a warning and encodes an empty JSON object instead, so a missing component
 * still yields a token.
 */
package com.linkedin.audiencenetwork.core.internal.data

import android.content.Context
import android.util.Base64
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Builds the bidder token: the Base64 form of the client signals the SDK models (the 'lanSdkClient'
 * JSON: session UUID, device and publisher).
 */
internal class BidderTokenProvider(
    @ModuleType("CORE_MODULE") private val logger: Logger,
    private val appContext: Context,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext
) {
    suspend fun fetchBase64EncodedBidderToken(): String = withContext(ioCoroutineContext) {
        // Reads CoreServiceProvider.component once; a null there sends control into the elvis
        // branch.
        val signals = CoreServiceProvider.component?.lanSdkDataProvider()?.getLanSdkClientInJSONFormat() ?: run {
            logger.warn(TAG) { "No 'LanSdkDataProvider' available for ${appContext.packageName}, using empty signals" }
            "{}"
        }
        // NO_WRAP keeps the token on one line; for example, the fallback {} encodes to e30=.
        Base64.encodeToString(signals.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }

    private companion object {
        private const val TAG = "BidderTokenProvider"
    }
}

package com.linkedin.audiencenetwork.core.internal.exceptionhandler

import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.telemetry.SdkBuildType
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventConstants

/**
 * Reports non-fatal exceptions to the logger. When the client asked for SDK crashes to be handled
 * gracefully they are swallowed; otherwise they are thrown in a [SdkBuildType.DEVELOPMENT] build.
 */
internal class LiUncaughtExceptionHandlerImpl(
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @SdkProperty("HANDLE_SDK_CRASHES_GRACEFULLY") private val handleSdkCrashesGracefully: Boolean
) : LiUncaughtExceptionHandler {

    override fun reportNonFatalAndThrowInDebug(tag: String, message: (() -> String)?, exception: Throwable?) {
        logger.error(tag, message ?: { "Non-fatal exception: $exception" }, exception)
        val throwable = exception ?: IllegalStateException(message?.invoke())
        if (!shouldHandle(Thread.currentThread(), throwable) &&
            TelemetryEventConstants.sdkBuildType == SdkBuildType.DEVELOPMENT
        ) {
            throw throwable
        }
    }

    override fun shouldHandle(thread: Thread, exception: Throwable): Boolean = handleSdkCrashesGracefully
}

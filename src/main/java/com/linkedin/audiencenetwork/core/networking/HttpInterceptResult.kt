package com.linkedin.audiencenetwork.core.networking

/**
 * Whether the intercepted request may proceed, and why not when it may not.
 */
data class HttpInterceptResult(val proceed: Boolean, val message: String?)

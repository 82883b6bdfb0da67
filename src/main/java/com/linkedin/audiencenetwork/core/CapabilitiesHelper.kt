package com.linkedin.audiencenetwork.core

/**
 * Answers questions about what the app is allowed to do on this device.
 */
interface CapabilitiesHelper {
    /**
     * @return whether [permission] is granted, or null when it cannot apply on this SDK level
     */
    fun isPermissionGranted(permission: String): Boolean?
}

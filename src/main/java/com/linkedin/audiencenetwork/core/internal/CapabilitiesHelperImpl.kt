/*
 * Answers whether the app holds a given Android permission, returning null where the question has
 * no answer on the running OS level. isPermissionGranted routes each request: malformed names give
 * false, and the nearby-devices group is mapped to one concrete permission by SDK level.
 * Background location and activity recognition are checked only from Q, and everything else goes
 * straight to checkSelfPermission. isGrantedSpecial holds the SDK guard for permissions that exist
 * only from a given level.
 */
package com.linkedin.audiencenetwork.core.internal

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.linkedin.audiencenetwork.core.CapabilitiesHelper
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler

internal class CapabilitiesHelperImpl(
    private val appContext: Context,
    private val exceptionHandler: LiUncaughtExceptionHandler
) : CapabilitiesHelper {
    private fun isAccessBackgroundLocationPermission(permission: String): Boolean {
        return Manifest.permission.ACCESS_BACKGROUND_LOCATION == permission
    }

    private fun isActivityRecognitionPermission(permission: String): Boolean {
        return Manifest.permission.ACTIVITY_RECOGNITION == permission
    }

    private fun isGrantedRegular(permission: String): Boolean {
        return appContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Below minSdkIntForPermission it reports a non-fatal, which per the handler's contract may
     * throw in debug builds, then returns null instead of a Boolean.
     */
    private fun isGrantedSpecial(permission: String, minSdkIntForPermission: Int): Boolean? {
        return if (Build.VERSION.SDK_INT >= minSdkIntForPermission) {
            appContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        } else {
            exceptionHandler.reportNonFatalAndThrowInDebug(
                tag = TAG,
                message = {
                    "'$permission.isGrantedSpecial()' method should not be called on SDKs lower than $minSdkIntForPermission"
                }
            )
            null
        }
    }

    /**
     * Matches the permission group constant, not a single permission; isPermissionGranted then
     * picks the permission actually checked.
     */
    private fun isNearbyDevicesPermission(permission: String): Boolean {
        return Manifest.permission_group.NEARBY_DEVICES == permission
    }

    override fun isPermissionGranted(permission: String): Boolean? {
        // Cheap filter before any system call: "" or "camera" gives false, while
        // "android.permission.CAMERA" passes on.
        return if (permission.isNotEmpty() && permission.contains("permission")) {
            if (isNearbyDevicesPermission(permission)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The system grants permissions, not groups: from S, scanning for nearby
                    // devices takes BLUETOOTH_SCAN in place of ACCESS_FINE_LOCATION.
                    isGrantedSpecial(Manifest.permission.BLUETOOTH_SCAN, Build.VERSION_CODES.S)
                } else {
                    isGrantedRegular(Manifest.permission.ACCESS_FINE_LOCATION)
                }
            } else {
                if (isAccessBackgroundLocationPermission(permission) || isActivityRecognitionPermission(permission)) {
                    // Both permissions are checked from Q up; below Q the result is null rather
                    // than false, so it stays distinct from a denial.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        isGrantedSpecial(permission, Build.VERSION_CODES.Q)
                    } else {
                        null
                    }
                } else {
                    isGrantedRegular(permission)
                }
            }
        } else {
            false
        }
    }

    private companion object {
        const val TAG: String = "CapabilitiesHelperImpl"
    }
}

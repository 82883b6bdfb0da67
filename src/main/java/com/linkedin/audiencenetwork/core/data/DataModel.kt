package com.linkedin.audiencenetwork.core.data

/**
 * Marker of the SDK's data models.
 */
interface DataModel

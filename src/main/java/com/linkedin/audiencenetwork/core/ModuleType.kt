package com.linkedin.audiencenetwork.core

import javax.inject.Qualifier

/**
 * Names the SDK module an injected instance belongs to.
 */
@Qualifier
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
annotation class ModuleType(val value: String)

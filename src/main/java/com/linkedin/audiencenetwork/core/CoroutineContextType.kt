package com.linkedin.audiencenetwork.core

import javax.inject.Qualifier

/**
 * Names which coroutine context (default, main or IO) is injected.
 */
@Qualifier
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
annotation class CoroutineContextType(val value: String)

package com.linkedin.audiencenetwork.core

import javax.inject.Qualifier

/**
 * Names an SDK property (client version, API key, SDK version...) injected as a value.
 */
@Qualifier
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
annotation class SdkProperty(val value: String)

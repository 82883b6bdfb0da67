package com.linkedin.audiencenetwork.core.data

/**
 * Generic wrapper for the result of an operation
 */
sealed class ResultWrapper<out T> {

    /**
     * Contains the respective data corresponding to success status if exists
     *
     * @param data (Optional) the data corresponding to success state, if any
     */
    data class Success<T>(val data: T) : ResultWrapper<T>()

    /**
     * A generic success without data result object
     */
    object SuccessWithoutData : ResultWrapper<Unit>()

    /**
     * Represents a failure
     *
     * @param errorMsg The error message associated with this 'ResultWrapper.Failure'
     * @param exception The optional exception leading to this 'ResultWrapper.Failure'
     * @param [debugData] Optional debugging data related to the failure
     */
    data class Failure(
        val errorMsg: String,
        val exception: Throwable? = null,
        val debugData: String? = null
    ) : ResultWrapper<Nothing>()
}

package com.linkedin.audiencenetwork.core.telemetry

/**
 * kotlinx.serialization writes each constant by its name, so renaming or removing one changes what
 * consumers of serialized TelemetryEvent receive. Adding a constant does not alter existing names.
 * Values are grouped by area: network retry, bidder and access tokens, client info, candidates,
 * model info, download and compile, and model prediction and initialization. The comment above
 * each constant gives its meaning.
 */
enum class TelemetryEventType {
    /**
     * Retry Limit Reached
     */
    NETWORK_REQUEST_RETRY_LIMIT_REACHED,

    // Token related error
    /**
     * Error on bidder token saving to storage
     */
    BIDDER_TOKEN_WRITE_TO_CACHE_FAILED,

    /**
     * Error on bidder token reading from storage
     */
    BIDDER_TOKEN_READ_FROM_CACHE_FAILED,

    /**
     * Bidder token read by integrator
     */
    BIDDER_TOKEN_READ_BY_INTEGRATOR,

    /**
     * Default bidder token created
     */
    DEFAULT_BIDDER_TOKEN_CREATED,

    /**
     * Bidder token generation completion
     */
    BIDDER_TOKEN_GENERATION_COMPLETE,

    /**
     * Failure during generation of the bidder token
     */
    BIDDER_TOKEN_GENERATION_FAILED,

    /**
     * Error on fetching access token
     */
    ACCESS_TOKEN_FETCH_FAILED,

    /**
     * Error on access token reading from storage
     */
    ACCESS_TOKEN_READ_FROM_CACHE_FAILED,

    /**
     * Error on access token saving to storage
     */
    ACCESS_TOKEN_WRITE_TO_CACHE_FAILED,

    /**
     * Error on client info saving to storage
     */
    CLIENT_INFO_WRITE_TO_CACHE_FAILED,

    // Candidates error
    /**
     * Error on candidates fetching
     */
    CANDIDATES_FETCH_FAILED,

    /**
     * Error on saving fetched candidates to storage
     */
    CANDIDATES_WRITE_TO_CACHE_FAILED,

    /**
     * Error on reading fetched candidates from storage
     */
    CANDIDATES_READ_FROM_CACHE_FAILED,

    /**
     * Candidates fetch resolved to an empty list
     */
    CANDIDATES_FETCH_RESOLVED_TO_EMPTY_LIST,

    // Model related error
    /**
     * Error on model downloading
     */
    MODEL_DOWNLOAD_FROM_AMBRY_FAILED,

    /**
     * Error on model info fetching
     */
    MODEL_INFO_FETCH_FAILED,

    /**
     * Error on saving model info to storage
     */
    MODEL_INFO_WRITE_TO_CACHE_FAILED,

    /**
     * Error on reading model info from storage
     */
    MODEL_INFO_READ_FROM_CACHE_FAILED,

    /**
     * Error on model compiling
     */
    MODEL_COMPILE_FAILED,

    /**
     * Group Ranker score below threshold
     */
    GROUP_RANKER_SCORE_BELOW_THRESHOLD,

    //Model Prediction related error
    /**
     * Error on model prediction
     */
    MODEL_PREDICTION_FAILED,

    /**
     * Error on model initialization
     */
    MODEL_INITIALIZATION_FAILED
}

package com.linkedin.audiencenetwork.core.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a [DataModel] from a server response or from the data the SDK collects.
 */
interface DataModelBuilder {
    fun build(response: JSONObject): DataModel?

    fun build(response: JSONArray): DataModel?

    suspend fun build(): DataModel?

    suspend fun buildWithRestLiEncoding(): String?
}

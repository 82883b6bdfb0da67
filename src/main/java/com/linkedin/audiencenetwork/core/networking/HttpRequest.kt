package com.linkedin.audiencenetwork.core.networking

/**
 * Only the URL is fixed. Method defaults to POST, and body, tag and headers are set after
 * construction.
 */
class HttpRequest(val url: String) {
    var body: HttpRequestBody? = null
    var shouldRetryRequest = false
    var shouldUseCache = false
    var tag: String? = null
    var method: Method = Method.POST
    var headers: MutableMap<String, String> = mutableMapOf()

    /**
     * HTTP methods
     */
    enum class Method {
        GET,
        POST,
        PUT,
        DELETE,
        HEAD
    }

    /**
     * Renders the request as a curl command. The body's own toString stays empty unless its
     * printContent flag is set.
     */
    override fun toString(): String {
        return StringBuilder().apply {

            // Use the 'curl' clip as the base.
            append("curl")

            // Add the request method.
            append(" -X ${method.name}")

            // Add the request's URL.
            append(" '$url'")

            // Add each header to the request.
            headers.forEach { header ->
                append(" -H '${header.key}: ${header.value}'")
            }

            // Add the body if it exists.
            body?.let { append(" $it") }
        }.toString()
    }
}

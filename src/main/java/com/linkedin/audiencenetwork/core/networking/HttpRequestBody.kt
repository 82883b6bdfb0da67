/*
 * Holds a content type and a lambda that yields the body text; toString runs the lambda only when
 * printContent is true, rendering a curl --data argument or empty text.
 */
package com.linkedin.audiencenetwork.core.networking

import androidx.annotation.OpenForTesting

open class HttpRequestBody(
    val contentType: String,
    val contentBlock: () -> String
) {
    @get:OpenForTesting
    @set:OpenForTesting
    var printContent = false

    override fun toString(): String {
        return if (printContent) {
            contentBlock().run {
                if (isNotEmpty()) "--data $'$this'"
                else ""
            }
        } else ""
    }
}

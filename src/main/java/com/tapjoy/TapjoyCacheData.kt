/*
 * Holds one cached asset entry with its source url, local file, absolute expiry in milliseconds
 * and optional offer id. Expiry state and MIME type are worked out on each read. toJson stores the
 * remaining lifetime in seconds, and fromJson adds that lifetime to the current clock, so each
 * save and load re-bases the expiry.
 */
package com.tapjoy

import org.json.JSONObject

data class TapjoyCacheData(
    val url: String,
    val localFilePath: String,
    val expiresAt: Long, // Unix time ms
    val offerId: String? = null,
) {
    /**
     * With the <= test, an entry already counts as expired at its exact expiry millisecond.
     */
    val isExpired: Boolean
        get() = expiresAt <= System.currentTimeMillis()
    
    val mimeType: String
        get() {
            var url = url
            // One trailing dot is dropped, so "page.html." still maps to text/html; with no dot
            // the extension is empty and falls to octet-stream.
            if (url.endsWith(".")) {
                url = url.substring(0, url.length - 1)
            }
            
            val ext = if (url.lastIndexOf('.') != -1) {
                url.substring(url.lastIndexOf('.') + 1)
            } else ""
            
            return when (ext) {
                "html" -> "text/html"
                "css" -> "text/css"
                "js" -> "text/javascript"
                else -> "application/octet-stream"
            }
        }
    
    /** Serialisiert in JSON speicherbares Format */
    fun toJson(): String {
        return JSONObject().apply {
            put("url", url)
            put("localFilePath", localFilePath)
            // Integer division truncates, so 1999 ms left is written as 1 second; an expired entry
            // writes zero or less.
            put("timeToLive", (expiresAt - System.currentTimeMillis()) / 1000)
            if (offerId != null) put("offerId", offerId)
        }.toString()
    }
    
    companion object {
        /** Liest das JSON-Format (timeToLive in Sekunden, Standard 86400) */
        fun fromJson(json: String): TapjoyCacheData {
            val obj = JSONObject(json)
            // A missing url key falls back to assetURL, then to an empty string.
            val url = obj.optString("url", obj.optString("assetURL", ""))
            val localFilePath = obj.optString("localFilePath", "")
            val ttl = obj.optLong("timeToLive", 86400) * 1000
            val expiresAt = System.currentTimeMillis() + ttl
            // A missing offerId stays null, so the next save leaves it out again.
            val offerId = if (obj.isNull("offerId")) null else obj.optString("offerId")
            return TapjoyCacheData(url, localFilePath, expiresAt, offerId)
        }
    }
}

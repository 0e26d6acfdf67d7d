/*
 * Holds one footer icon's portrait URL, size and optional link, and builds it from JSON using the
 * key names kept in the companion.
 */
package com.draratix.android.sdk.footer

import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable

class Image(val portraitUrl: String, val height: Int, val width: Int, val link: String?) : Serializable {
    companion object {
        val FIELD_PORTRAITURL = "portrait_url"
        val FIELD_HEIGHT = "height"
        val FIELD_WIDTH = "width"
        val FIELD_LINK = "link"
        val FIELD_IMAGE = "image"

        val DEFAULT_HEIGHT = 15
        val DEFAULT_WIDTH = 15

        @Throws(JSONException::class)
        fun fromJSON(jsonObject: JSONObject?): Image? {
            // A null object gives null. A missing portrait_url makes getString throw
            // JSONException. A missing height or width falls back to 15, so {"portrait_url":"u"}
            // yields a 15 by 15 image.
            return jsonObject?.run {
                val portraitUrl = jsonObject.getString(FIELD_PORTRAITURL)
                val height = jsonObject.optInt(FIELD_HEIGHT, DEFAULT_HEIGHT)
                val width = jsonObject.optInt(FIELD_WIDTH, DEFAULT_WIDTH)
                val link = jsonObject.optString(FIELD_LINK, null)
                Image(portraitUrl, height, width, link)
            }
        }
    }
}

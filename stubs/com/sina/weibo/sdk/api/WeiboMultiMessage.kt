// Stand-in for the Weibo SDK's message types (com.sina.weibo.sdk, not served): a text and an image
// that travel in an Intent.
package com.sina.weibo.sdk.api

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.Serializable

class TextObject : Serializable {
    @JvmField
    var text: String? = null
}

class ImageObject : Serializable {
    var imageData: ByteArray? = null

    /** Keeps the bitmap as JPEG bytes, so the bitmap may be recycled after. */
    fun setImageData(bitmap: Bitmap?) {
        imageData = bitmap?.let { ByteArrayOutputStream().apply { it.compress(Bitmap.CompressFormat.JPEG, 85, this) }.toByteArray() }
    }
}

class WeiboMultiMessage : Serializable {
    @JvmField
    var textObject: TextObject? = null

    @JvmField
    var imageObject: ImageObject? = null
}

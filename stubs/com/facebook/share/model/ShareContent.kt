// Stand-in for Facebook's share content models (its share SDK is not served whole here).
package com.facebook.share.model

import android.graphics.Bitmap
import android.net.Uri

/**
 * Plain data classes filled by builders that just store each value; unlike the Facebook SDK's
 * share models, none is Parcelable.
 */
abstract class ShareContent

data class ShareLinkContent(val contentUrl: Uri?, val quote: String?) : ShareContent() {
    class Builder {
        private var contentUrl: Uri? = null
        private var quote: String? = null
        fun setContentUrl(contentUrl: Uri?) = apply { this.contentUrl = contentUrl }
        fun setQuote(quote: String?) = apply { this.quote = quote }
        fun build() = ShareLinkContent(contentUrl, quote)
    }
}

data class SharePhoto(val bitmap: Bitmap?, val imageUrl: Uri?) {
    class Builder {
        private var bitmap: Bitmap? = null
        private var imageUrl: Uri? = null
        fun setBitmap(bitmap: Bitmap?) = apply { this.bitmap = bitmap }
        fun setImageUrl(imageUrl: Uri?) = apply { this.imageUrl = imageUrl }
        fun build() = SharePhoto(bitmap, imageUrl)
    }
}

data class SharePhotoContent(val photos: List<SharePhoto>) : ShareContent() {
    class Builder {
        private val photos = ArrayList<SharePhoto>()
        fun addPhoto(photo: SharePhoto) = apply { photos.add(photo) }
        fun addPhotos(photos: List<SharePhoto>) = apply { this.photos.addAll(photos) }
        fun build() = SharePhotoContent(photos.toList())
    }
}

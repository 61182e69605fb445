package com.xd.share.model

import android.graphics.Bitmap
import android.net.Uri

/**
 * What is shared. Share types: 1 a url, 2 bitmaps, 3 a url with a message, 4 an image uri; each
 * type fills the fields it names.
 */
class ShareHolder(
    val shareType: Int,
    val linkUrlString: String? = null,
    val message: String? = null,
    val imageUri: Uri? = null,
    val bitmap: List<Bitmap> = emptyList()
)

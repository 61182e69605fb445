package com.xd.intl.common.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.xd.intl.common.base.XDGError
import com.xd.intl.common.callback.Callback
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.File

/** Images for sharing: cache files, size-bounded bitmaps, thumbnails and their bytes. */
object BitmapUtil {
    /** Longest side of a thumbnail, in pixels. */
    private const val THUMB_SIZE = 150

    /**
     * Writes the image bytes to a new file in the cache dir, off the main thread; the callback gets
     * its path on the main thread, or null and an error for empty data.
     */
    @JvmStatic
    fun saveImageDataInCache(context: Context, imageData: ByteArray?, callback: Callback<String?>) {
        Single.fromCallable {
            require(imageData != null && imageData.isNotEmpty()) { "empty image data" }
            val png = imageData.size > 1 && imageData[0] == 0x89.toByte() && imageData[1] == 'P'.code.toByte()
            val file = File(context.cacheDir, "xd_share_${System.nanoTime()}" + if (png) ".png" else ".jpg")
            file.writeBytes(imageData)
            file.absolutePath
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ callback.onCallback(it, null) }, { callback.onCallback(null, XDGError(-1, it.message)) })
    }

    /** JPEG bytes of the bitmap, recycling it when asked. */
    @JvmStatic
    fun bmpToByteArray(bitmap: Bitmap, needRecycle: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
        if (needRecycle) bitmap.recycle()
        return out.toByteArray()
    }

    /** JPEG bytes of a thumbnail of the image file; null when it can't be read. */
    @JvmStatic
    fun bmpToByteArray(filePath: String?, needRecycle: Boolean): ByteArray? =
        getThumbBitmap(filePath)?.let { bmpToByteArray(it, needRecycle) }

    /** The image file, halved in size until its JPEG fits in maxKb; null when it can't be read. */
    @JvmStatic
    fun compressBitmap(filePath: String?, maxKb: Int): Bitmap? =
        compress(maxKb) { BitmapFactory.decodeFile(filePath, it) }

    /** The image bytes, halved in size until their JPEG fits in maxKb; null when not an image. */
    @JvmStatic
    fun compressBitmap(imageData: ByteArray?, maxKb: Int): Bitmap? =
        imageData?.let { data -> compress(maxKb) { BitmapFactory.decodeByteArray(data, 0, data.size, it) } }

    /** The bitmap scaled to fit THUMB_SIZE: a new one, or itself when it already fits. */
    @JvmStatic
    fun getThumbBitmap(bitmap: Bitmap): Bitmap {
        val scale = minOf(1f, THUMB_SIZE.toFloat() / maxOf(bitmap.width, bitmap.height))
        val width = maxOf(1, (bitmap.width * scale).toInt())
        val height = maxOf(1, (bitmap.height * scale).toInt())
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    @JvmStatic
    fun getThumbBitmap(imageData: ByteArray?): Bitmap? =
        imageData?.let { data -> thumb { BitmapFactory.decodeByteArray(data, 0, data.size, it) } }

    @JvmStatic
    fun getThumbBitmap(filePath: String?): Bitmap? = thumb { BitmapFactory.decodeFile(filePath, it) }

    private fun compress(maxKb: Int, decode: (BitmapFactory.Options) -> Bitmap?): Bitmap? {
        var sample = 1
        while (true) {
            val bitmap = decode(BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
            val fits = bmpToByteArray(bitmap, false).size <= maxKb * 1024
            if (fits || bitmap.width <= 1 || bitmap.height <= 1) return bitmap
            bitmap.recycle()
            sample *= 2
        }
    }

    /** Decodes at roughly the thumbnail's size, then scales it to fit. */
    private fun thumb(decode: (BitmapFactory.Options) -> Bitmap?): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        decode(bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val sample = maxOf(1, maxOf(bounds.outWidth, bounds.outHeight) / THUMB_SIZE)
        val bitmap = decode(BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val thumb = getThumbBitmap(bitmap)
        if (thumb !== bitmap) bitmap.recycle()
        return thumb
    }
}

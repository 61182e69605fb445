package com.xd.intl.common.utils

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object FileUtils {
    @JvmStatic
    fun isContentScheme(uri: Uri?): Boolean = ContentResolver.SCHEME_CONTENT.equals(uri?.scheme, true)

    @JvmStatic
    fun isFileScheme(uri: Uri?): Boolean = ContentResolver.SCHEME_FILE.equals(uri?.scheme, true)

    /**
     * The file path behind a uri: a file uri's path, or the data column that a content uri's
     * provider gives; null when neither is known.
     */
    @JvmStatic
    fun getMatchedPath(context: Context?, uri: Uri?): String? {
        if (uri == null) return null
        if (isFileScheme(uri)) return uri.path
        if (context == null || !isContentScheme(uri)) return null
        return try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
                ?.use { cursor ->
                    val column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
                }
        } catch (e: Exception) {
            TDSLogger.w("query file path of $uri error: $e")
            null
        }
    }

    /** The MediaStore content uri of the image stored at that path, or null when it has none. */
    @JvmStatic
    fun getImageContentUriByFilePath(context: Context?, filePath: String?): Uri? {
        if (context == null || filePath.isNullOrEmpty()) return null
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        return try {
            context.contentResolver.query(
                images, arrayOf(MediaStore.Images.Media._ID),
                MediaStore.Images.Media.DATA + "=?", arrayOf(filePath), null
            )?.use { cursor ->
                if (cursor.moveToFirst()) ContentUris.withAppendedId(images, cursor.getLong(0)) else null
            }
        } catch (e: Exception) {
            TDSLogger.w("query image uri of $filePath error: $e")
            null
        }
    }
}

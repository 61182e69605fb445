// Stand-in for androidx.core's FileProvider: gives content uris for files under the roots named in
// the provider's FILE_PROVIDER_PATHS meta-data, and opens them for reading.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.FileNotFoundException

open class FileProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Gives null, where the library's FileProvider answers with a cursor of the file's display
     * name and size.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null

    /** Opens the file behind a uri that getUriForFile gave, for reading. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val root = roots(context!!, uri.authority!!).firstOrNull { it.first == uri.pathSegments.firstOrNull() }?.second
        val file = File(root, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
        if (root == null || !file.path.startsWith(root.path + "/")) throw FileNotFoundException("no file for $uri")
        // The mode argument is ignored: the file always opens read-only, where the library opens
        // it in the mode asked for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("no inserts")
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = throw UnsupportedOperationException("no deletes")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("no updates")

    companion object {
        /** content://authority/root-name/path-under-root; IllegalArgumentException when no root holds the file. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context, authority).filter { path.startsWith(it.second.path + "/") }
                .maxByOrNull { it.second.path.length } ?: throw IllegalArgumentException("no root configured for $path")
            return Uri.Builder().scheme("content").authority(authority).appendPath(name)
                .appendEncodedPath(Uri.encode(path.substring(root.path.length + 1), "/")).build()
        }

        private fun roots(context: Context, authority: String): List<Pair<String, File>> {
            val pm = context.packageManager
            val info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("no provider for $authority")
            val parser = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("no paths meta-data for $authority")
            val roots = mutableListOf<Pair<String, File>>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Only these three root tags count; others the library accepts, such as
                // external-path, are skipped.
                val base = when (parser.name) {
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    "external-files-path" -> context.getExternalFilesDir(null)
                    else -> null
                } ?: continue
                val name = parser.getAttributeValue(null, "name")
                val root = File(base, parser.getAttributeValue(null, "path") ?: "").canonicalFile
                roots.add(name to root)
            }
            return roots
        }
    }
}

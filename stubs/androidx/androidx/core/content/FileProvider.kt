/*
 * Stand-in for androidx.core's FileProvider (androidx.core is not served by the registries here):
 * maps files under the cache-path roots of the provider's FILE_PROVIDER_PATHS meta-data to
 * content:// URIs, and opens those URIs for reading.
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import org.xmlpull.v1.XmlPullParser

open class FileProvider : ContentProvider() {
    companion object {
        @JvmStatic fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context, authority).entries.first { path.startsWith(it.value.canonicalPath + "/") }
            return Uri.Builder().scheme("content").authority(authority).path(name + path.removePrefix(root.canonicalPath)).build()
        }

        private fun roots(context: Context, authority: String): Map<String, File> {
            val xml = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)!!
                .loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
            val roots = mutableMapOf<String, File>()
            // Only cache-path entries become roots here; the androidx FileProvider also reads
            // files-path, external-path and the other path tags.
            while (xml.next() != XmlPullParser.END_DOCUMENT) if (xml.eventType == XmlPullParser.START_TAG && xml.name == "cache-path")
                roots[xml.getAttributeValue(null, "name")] = File(context.cacheDir, xml.getAttributeValue(null, "path").orEmpty())
            return roots
        }
    }

    /**
     * The mode is ignored: files always open read-only, whereas the androidx FileProvider opens
     * them in the requested mode.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val root = roots(context!!, uri.authority!!).getValue(uri.pathSegments.first())
        return ParcelFileDescriptor.open(File(root, uri.pathSegments.drop(1).joinToString("/")), ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/*
 * Stand-in for androidx.core's PackageInfoCompat (androidx.core is not served by the registries
 * here): the one member the app calls, on API 28 and above.
 */
package androidx.core.content.pm

import android.content.pm.PackageInfo

object PackageInfoCompat {
    @JvmStatic fun getLongVersionCode(info: PackageInfo): Long = info.longVersionCode
}

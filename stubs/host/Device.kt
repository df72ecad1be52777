/*
 * Host stand-in, not app code: does on Robolectric what a device and its user's setup would. It
 * starts the portal server stand-in on a copy of the build's data folder and points the app's
 * server preference at it, reports the build's signing key as the installed app's certificate
 * and lets the main looper and the app's worker threads run.
 */
package br.com.zenvivik.app

import android.content.pm.SigningInfo
import java.io.File
import java.security.KeyStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import android.content.pm.Signature
import android.os.Looper
import java.time.Duration

object Device {
    fun server(): ArenaServer {
        val dir = File.createTempFile("arena7-data", "").apply { delete() }
        File("target/server").copyRecursively(dir)
        val server = ArenaServer(dir)
        server.trust()
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("pdv_app", 0).edit().putString("server", server.base).commit()
        val store = KeyStore.getInstance("PKCS12").apply { File("target/arena7.keystore").inputStream().use { load(it, "arena7pass".toCharArray()) } }
        val info = Shadow.newInstanceOf(SigningInfo::class.java)
        shadowOf(info).setSignatures(arrayOf(Signature(store.getCertificate("arena7").encoded)))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = info
        return server
    }

    // Runs the main looper for about the given time while worker threads answer.
    fun settle(millis: Long = 1500) {
        repeat((millis / 100).toInt()) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    }
}

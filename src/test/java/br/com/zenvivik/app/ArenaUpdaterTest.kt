package br.com.zenvivik.app

import android.app.Activity
import android.app.AlertDialog
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ArenaUpdaterTest {
    private val server = Device.server()

    @After fun stop() = server.stop()

    /**
     * Writes the same manifest to both files, so the result holds whichever of the two endpoints
     * the updater asks.
     */
    private fun manifest(json: String) = listOf("cliente.json", "equipe.json").forEach { server.dir.resolve(it).writeText(json) }
    /**
     * Each call builds a new Activity and a new updater, so every manifest change is read by a
     * fresh check.
     */
    private fun updater() = Robolectric.buildActivity(Activity::class.java).setup().get().let { ArenaUpdater(it).apply { start() } }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    @Test fun versionRulesChooseDialogAndEntry() {
        // With the manifests from the copied data folder, a manual check reports that the app is
        // up to date and allows entry.
        val upToDate = updater(); upToDate.check(manual = true); Device.settle()
        assertEquals("Aplicativo atualizado", ShadowToast.getTextOfLatestToast())
        assertTrue(upToDate.allowEntry())
        // The test expects this manifest to be treated as optional: entry stays allowed and the
        // dialog offers a later button.
        manifest("""{"versionCode":434,"minVersionCode":433,"mandatory":true,"versionName":"4.34","apk":"arena7-434.apk"}""")
        val optional = updater(); Device.settle()
        assertTrue(optional.allowEntry())
        dialog()!!.apply { assertTrue(isShowing); assertEquals("Depois", getButton(AlertDialog.BUTTON_NEGATIVE).text); dismiss() }
        // dialog() still returns the dialog dismissed above. The assertion expects that an
        // automatic check does not show that offer again.
        optional.check(manual = false); Device.settle()
        assertEquals(false, dialog()!!.isShowing)
        manifest("""{"versionCode":434,"minVersionCode":434,"mandatory":true,"versionName":"4.34","apk":"missing.apk"}""")
        val mandatory = updater(); Device.settle()
        assertEquals(false, mandatory.allowEntry())
    }

    @Test fun mandatoryUpdateDownloadsAndStartsInstaller() {
        manifest("""{"versionCode":434,"minVersionCode":434,"mandatory":true,"versionName":"4.34","apk":"arena7-434.apk"}""")
        val app = RuntimeEnvironment.getApplication()
        // Lets the app request package installs, so the mandatory download can go on to the
        // installer intent.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(false, updater().allowEntry())
        Device.settle(5000)
        val install = shadowOf(app).nextStartedActivity
        assertEquals("br.com.zenvivik.app.updates", install.data!!.authority)
        // Reads through the stub FileProvider's openFile. The bytes must match the APK file the
        // server sent, byte for byte.
        assertArrayEquals(File("target/server/arena7-434.apk").readBytes(), app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
    }

    @Test fun wrongChecksumRejectsDownload() {
        manifest("""{"versionCode":434,"versionName":"4.34","apk":"arena7-434.apk","sha256":"00"}""")
        updater(); Device.settle()
        val offer = dialog()!!
        // Two clicks start two downloads, and both fail the checksum.
        repeat(2) { offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Device.settle() }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Falha no download: "))
        // A retry removes the file of the failed download before writing its own.
        assertEquals(1, File(RuntimeEnvironment.getApplication().cacheDir, "arena_updates").list()!!.size)
    }
}

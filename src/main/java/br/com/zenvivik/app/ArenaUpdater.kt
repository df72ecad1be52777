/*
 * Keeps the app in step with an update server. While started, it polls two update manifests about
 * once a minute on a background thread. On the main thread it then decides whether entry is
 * allowed and whether to show an update dialog. Accepting the dialog, or a mandatory update on its
 * own, downloads the APK into the cache directory. The file is checked for size, SHA-256, package
 * name, version code and signing certificates before it goes to the system installer through a
 * FileProvider. The flags are written only inside handler.post blocks, and worker threads do only
 * network and file work.
 */
package br.com.zenvivik.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat

import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.security.MessageDigest

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

class ArenaUpdater(private val activity: Activity) {
    // The configured server, read on each use so a new address applies to the next check.
    private val base get() = normalizeServer(activity.getSharedPreferences("pdv_app", Activity.MODE_PRIVATE).getString("server", "").orEmpty())
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True between start and stop; while it is false, check results are dropped and tick stops
     * rescheduling itself.
     */
    private var active = false
    /**
     * checking and downloading make check return early, so only one query or download runs at a
     * time.
     */
    private var checking = false
    private var downloading = false
    /**
     * Set only by a completed check, to true when no manifest demands a mandatory update; a failed
     * check leaves it unchanged.
     */
    private var ready = false
    private var dialog: AlertDialog? = null
    /**
     * Verified APK waiting to be installed. It is kept when install permission is missing so start
     * can retry it, and cleared once the installer is launched.
     */
    private var pending: File? = null
    /**
     * Version code of the last dialog shown, -1 before any. Automatic checks do not re-show the
     * same optional version.
     */
    private var offered = -1
    /**
     * Version for which a mandatory download was last started automatically, so re-showing the
     * dialog does not download again and again.
     */
    private var autoAttempted = -1
    /**
     * Runs a check now and again every 60 s while active; a tick that finds a check or download
     * running does nothing.
     */
    private val tick = object : Runnable {
        override fun run() {
            check(manual = false)
            if (active) handler.postDelayed(this, 60_000)
        }
    }

    /**
     * Returns true once a check has cleared entry. Otherwise it starts a manual check, so errors
     * and dialogs are shown, asks the user to wait and returns false.
     */
    fun allowEntry(): Boolean {
        if (ready) return true
        check(manual = true)
        Toast.makeText(activity, "Aguarde a verificacao de atualizacao.", Toast.LENGTH_LONG).show()
        return false
    }

    // SHA-256 fingerprints of the signing certificates of the given archive, or of this app when no path is given.
    private fun certificates(path: String? = null): Set<String> {
        // Signing certificates are requested with GET_SIGNING_CERTIFICATES from API 28 and with
        // the older GET_SIGNATURES below it.
        val flags =
            if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val info = (if (path == null) activity.packageManager.getPackageInfo(
            activity.packageName, flags)
        else activity.packageManager.getPackageArchiveInfo(path, flags))
            ?: error("APK inválido")
        val signatures = if (Build.VERSION.SDK_INT >= 28)
            info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION")
            info.signatures
        // Each signer is hashed to lowercase hex. The throws on null or empty mean two unsigned
        // packages can never compare equal.
        return requireNotNull(signatures).map {
            it.toByteArray().let { bytes ->
                MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
                    byte -> "%02x".format(byte.toInt() and 0xff)
                }
            }
        }.toSet().also { require(it.isNotEmpty()) }
    }

    fun start() {
        active = true
        // Removing first keeps repeated start calls from stacking two tick loops.
        handler.removeCallbacks(tick)
        handler.post(tick)
        // Resumes an install that waited for the user to grant the unknown-sources permission in
        // settings.
        pending?.takeIf { activity.packageManager.canRequestPackageInstalls() }?.let(::install)
    }

    fun stop() {
        active = false
        handler.removeCallbacks(tick)
    }

    // Only plain HTTPS requests to the update path of the configured server are allowed.
    private fun connection(path: String): HttpsURLConnection {
        // An absolute URL from the manifest replaces base, so the check below is what limits
        // downloads. For example, /api/arena7/update/a.apk passes, but another host or a path
        // outside that prefix throws.
        val url = URL(URL(base), path)
        require(url.protocol == "https" && url.host == URL(base).host &&
            (url.port.takeIf { it != -1 } ?: 443) == (URL(base).port.takeIf { it != -1 } ?: 443) && url.userInfo == null &&
            url.path.startsWith("/api/arena7/update/") && !url.path.contains(".."))
        return (url.openConnection() as HttpsURLConnection).apply {
            // Redirects are not followed, so a 3xx response fails the 200 check instead of moving
            // to another location.
            connectTimeout = 12_000; readTimeout = 60_000; instanceFollowRedirects = false
            useCaches = false
        }
    }

    private fun installed() = PackageInfoCompat.getLongVersionCode(
        activity.packageManager.getPackageInfo(activity.packageName, 0))

    fun check(manual: Boolean) {
        if (checking || downloading || activity.isFinishing) return
        checking = true
        Thread {
            try {
                // Both manifests are fetched one after the other. Any non-200 response or bad JSON
                // throws and ends the whole check in the catch.
                val manifests = listOf("cliente", "equipe").map { kind ->
                    val connection = connection("/api/arena7/update/$kind")
                    try {
                        require(connection.responseCode == 200)
                        connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }
                    } finally { connection.disconnect() }
                }
                // The manifest with the highest versionCode is the one offered; a missing
                // versionCode counts as 0.
                val manifest = manifests.maxBy { it.optLong("versionCode") }
                // Mandatory if any manifest sets mandatory and its minVersionCode, or versionCode
                // when absent, is above the installed one. With 40 installed, a minimum of 41
                // makes it mandatory and 40 does not.
                val mandatory = manifests.any {
                    it.optBoolean("mandatory") &&
                        it.optLong("minVersionCode", it.optLong("versionCode")) > installed()
                }
                // The result is applied on the main thread, where the state flags live.
                handler.post {
                    checking = false
                    if (!active || activity.isFinishing || activity.isDestroyed) return@post
                    ready = !mandatory
                    if (manifest.optLong("versionCode") > installed()) {
                        // An already-offered optional version is shown again only on a manual
                        // check.
                        if (mandatory || manual || offered != manifest.optInt("versionCode")) {
                            show(manifest, mandatory)
                        }
                    } else {
                        // When up to date, a dialog left over from an earlier check is closed.
                        dialog?.dismiss()
                        if (manual) Toast.makeText(
                            activity, "Aplicativo atualizado", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (error: Exception) {
                Log.w("ArenaUpdater", "Falha na consulta", error)
                handler.post {
                    checking = false
                    if (active && manual) Toast.makeText(activity,
                        "Servidor indisponível. Tente novamente.", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun show(manifest: JSONObject, mandatory: Boolean) {
        // Never opens a second dialog or offers during a download.
        if (dialog?.isShowing == true || downloading) return
        offered = manifest.optInt("versionCode")
        val current =
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        val builder = AlertDialog.Builder(activity)
            .setTitle("ARENA 7 — Nova atualização")
            .setMessage("Versão instalada: $current\nNova versão: " +
                manifest.optString("versionName") +
                if (mandatory) "\nAtualize para continuar." else "\nAtualização disponível.")
            .setCancelable(!mandatory)
            .setPositiveButton("ATUALIZAR AGORA", null)
            .setNeutralButton("BAIXAR PELO CHROME") { _, _ ->
                activity.startActivity(Intent(
                    Intent.ACTION_VIEW, Uri.parse("$base/download/android")))
            }
        if (!mandatory) builder.setNegativeButton("Depois", null)
        val created = builder.create()
        dialog = created
        created.show()
        // Set after show() so the click does not dismiss the dialog.
        created.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener { download(manifest, created, mandatory) }
        // Mandatory updates start downloading once per offered version.
        if (mandatory && autoAttempted != offered) {
            autoAttempted = offered
            download(manifest, created, mandatory)
        }
    }

    private fun download(manifest: JSONObject, parent: AlertDialog, mandatory: Boolean) {
        if (downloading) return
        downloading = true
        // Disabled so the same dialog cannot start a second download; every outcome enables it
        // again.
        parent.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        val bar = ProgressBar(
            activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            // Stays indeterminate until a known content length allows percentages.
            max = 100; isIndeterminate = true
        }
        val progress = AlertDialog.Builder(activity)
            .setTitle("Baixando ARENA 7").setView(bar).setCancelable(false).create()
        progress.show()
        val keep = pending
        Thread {
            try {
                val directory = File(activity.cacheDir, "arena_updates").apply { mkdirs() }
                // Files of earlier downloads are removed, except one still waiting for install
                // permission; each download gets a new, uniquely named file in the folder.
                directory.listFiles()?.filter { it != keep }?.forEach { it.delete() }
                val file = File.createTempFile("arena7-", ".apk", directory)
                val digest = MessageDigest.getInstance("SHA-256")
                val connection = connection(manifest.getString("url"))
                try {
                    require(connection.responseCode == 200)
                    // contentLengthLong is -1 when unknown; that passes this limit, so the 150 MiB
                    // cap is enforced again while reading.
                    val total = connection.contentLengthLong
                    require(total <= 150L * 1024 * 1024)
                    var received = 0L
                    connection.inputStream.use { input ->
                        FileOutputStream(file).use { output ->
                            val data = ByteArray(65536)
                            while (true) {
                                val count = input.read(data)
                                if (count < 0) break
                                received += count
                                require(received <= 150L * 1024 * 1024)
                                digest.update(data, 0, count)
                                output.write(data, 0, count)
                                // Progress is posted per 64 KiB chunk only when the length is
                                // known. For example, 30 MiB of 120 MiB shows 25%.
                                if (total > 0) handler.post {
                                    bar.isIndeterminate = false
                                    bar.progress = (received * 100 / total).toInt()
                                    progress.setTitle("Baixando ARENA 7 — ${bar.progress}%")
                                }
                            }
                        }
                    }
                    // Rejects an empty body or a body shorter or longer than the declared length.
                    require(received > 0 && (total < 0 || received == total))
                } finally { connection.disconnect() }
                val hash = digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
                // The hash is compared with the manifest's sha256 ignoring case.
                require(hash.equals(manifest.getString("sha256"), true))
                val archive = activity.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
                    ?: error("APK inválido")
                // The APK must be this same app at exactly the offered version code.
                require(archive.packageName == activity.packageName &&
                    PackageInfoCompat.getLongVersionCode(archive) == manifest.getLong("versionCode"))
                require(certificates(file.absolutePath) == certificates()) {
                    "Assinatura do APK incompatível"
                }
                // State is reset before the activity check, so a closed activity does not leave
                // downloading stuck on true.
                handler.post {
                    downloading = false; progress.dismiss()
                    parent.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                    if (activity.isFinishing || activity.isDestroyed) return@post
                    // Set before install so that, if permission is still missing, start can resume
                    // it later.
                    pending = file
                    install(file)
                    // A mandatory dialog stays open so the user cannot continue on the old
                    // version.
                    if (!mandatory) parent.dismiss()
                }
            } catch (error: Exception) {
                Log.w("ArenaUpdater", "Falha no download", error)
                handler.post {
                    downloading = false; progress.dismiss()
                    parent.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                    Toast.makeText(activity, "Falha no download: " +
                        (error.message ?: error.javaClass.simpleName) +
                        ". Tente novamente ou use o Chrome.", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun install(file: File) {
        if (activity.isFinishing || activity.isDestroyed) return
        try {
            // Without install permission the user is sent to this app's unknown-sources setting;
            // pending remains set.
            if (!activity.packageManager.canRequestPackageInstalls()) {
                Toast.makeText(activity,
                    "Download concluído. Autorize a instalação desta fonte e volte ao ARENA 7.",
                    Toast.LENGTH_LONG).show()
                activity.startActivity(Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}")))
                return
            }
            // Signers are checked again at install time, which also covers files resumed from
            // pending.
            require(certificates(file.absolutePath) == certificates())
            val uri = FileProvider.getUriForFile(
                activity, "${activity.packageName}.updates", file)
            // The read grant lets the package installer open the content URI.
            activity.startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            // Cleared only after the installer launches; on an exception the file stays pending
            // for another try.
            pending = null
        } catch (error: Exception) {
            Toast.makeText(activity,
                "Não foi possível iniciar a instalação: ${error.javaClass.simpleName}",
                Toast.LENGTH_LONG).show()
        }
    }
}

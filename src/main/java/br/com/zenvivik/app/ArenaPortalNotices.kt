/*
 * Polls a web portal every five seconds through a main-thread handler, doing each HTTP round trip
 * on a background thread and applying the result back on the main thread. start and stop bump a
 * generation counter so that late results from an earlier session are dropped, and a busy flag
 * keeps at most one request in flight. Staff sessions read an event feed positioned by a numeric
 * cursor, while customer sessions fetch their profile id and then their order history, comparing
 * each status with the previous snapshot. Changes become a toast plus, when allowed, a system
 * notification.
 */
package br.com.zenvivik.app

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.widget.Toast
import androidx.core.app.NotificationCompat
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

/**
 * Consulta o portal periodicamente e avisa sobre pedidos novos ou atualizados.
 */
class ArenaPortalNotices(private val activity: Activity) {
    private val handler = Handler(Looper.getMainLooper())
    private var active = false
    private var staff = false
    private var base = ""
    /**
     * Each poll captures this value and its callback discards the response if start or stop
     * changed it meanwhile, so a late reply never alters state.
     */
    private var generation = 0
    private var busy = false
    private var failed = false
    /**
     * Highest event id already handled in staff mode; null means no position yet, so the next feed
     * read only places the cursor.
     */
    private var cursor: Long? = null
    /**
     * Last known status per order id; null means no baseline, so the next history read is stored
     * without notifying.
     */
    private var statuses: MutableMap<Int, String>? = null
    /**
     * Customer id, as text, that the statuses snapshot belongs to; a different id resets the
     * baseline.
     */
    private var identity = ""
    /**
     * Because poll returns at once while busy, a slow request makes ticks skip instead of piling
     * up requests.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (active) {
                poll()
                handler.postDelayed(this, 5_000)
            }
        }
    }

    fun start(team: Boolean, origin: String) {
        staff = team
        base = origin
        active = true
        generation++
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun stop() {
        active = false
        generation++
        handler.removeCallbacks(tick)
    }

    /**
     * Gives the status code, with the body only for 200. Redirects are not followed, so they come
     * back as their 3xx code and poll counts them as failures; exceptions reach the caller.
     */
    private fun get(path: String, cookie: String): Pair<Int, String> {
        val c = (URL(base + path).openConnection() as HttpsURLConnection)
        try {
            c.connectTimeout = 8_000; c.readTimeout = 10_000
            c.instanceFollowRedirects = false
            c.setRequestProperty("Cookie", cookie); c.setRequestProperty("Cache-Control", "no-cache")
            val code = c.responseCode
            if (code != 200) return code to ""
            return code to c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally { c.disconnect() }
    }

    private fun poll() {
        if (busy) return
        val cookie = CookieManager.getInstance().getCookie(base).orEmpty()
        if (cookie.isBlank()) { cursor = null; statuses = null; identity = ""; return }
        val g = generation; val team = staff; val after = cursor
        busy = true
        Thread {
            try {
                // Staff skip the profile call; a refused profile read or a missing customer id
                // yields 0, while any other failure throws and counts as a failed poll.
                val customerId = if (team) 0 else get("/api/premium/profile", cookie).let { (c, body) ->
                    if (c == 200) JSONObject(body).optJSONObject("customer")?.optInt("id") ?: 0
                    else if (c == 401 || c == 403) 0 else error("HTTP $c")
                }
                val response = if (team) {
                    get("/api/arena7/push/events" + if (after == null) "" else "?after=$after", cookie)
                } else if (customerId <= 0) 401 to "" else get("/api/premium/history", cookie)
                handler.post {
                    busy = false
                    // busy is cleared before the generation check so a stale reply never blocks
                    // later polls.
                    if (!active || generation != g) return@post
                    try {
                        val (code, body) = response
                        if (code == 401 || code == 403) { cursor = null; statuses = null; identity = ""; return@post }
                        if (code != 200) { failed = true; return@post }
                        if (failed) { Toast.makeText(activity, "ARENA 7: conexão restabelecida", Toast.LENGTH_SHORT).show(); failed = false }
                        if (team) {
                            val data = JSONObject(body)
                            val events = data.optJSONArray("events") ?: JSONArray()
                            // On the first read this is the server's cursor (0 if absent), since
                            // every event is skipped.
                            var max = after ?: data.optLong("cursor")
                            for (i in 0 until events.length()) {
                                val e = events.getJSONObject(i); val id = e.getLong("id")
                                // Sem cursor anterior, a primeira leitura só posiciona o cursor, sem avisar.
                                if (after == null || id <= after) continue
                                val type = when (e.optString("kind")) {
                                    "NEW" -> "Novo pedido recebido"
                                    "CALL" -> "Cliente chamou a equipe"
                                    "ACEITO" -> "Pedido aceito para preparo"
                                    else -> "Pedido atualizado"
                                }
                                notify(type, id.toInt()); max = maxOf(max, id)
                            }
                            // Example: after 10, events 11 and 12 give cursor 12. With no events,
                            // the server's cursor can still move it forward.
                            cursor = if (events.length() == 0) maxOf(max, data.optLong("cursor")) else max
                        } else {
                            if (identity != customerId.toString()) { statuses = null; identity = customerId.toString() }
                            val orders = JSONArray(body)
                            val old = statuses
                            val next = linkedMapOf<Int, String>()
                            for (i in 0 until orders.length()) {
                                val o = orders.getJSONObject(i); val id = o.getInt("id"); val st = o.optString("order_status")
                                next[id] = st
                                // Notifies when a known order changes status, or when a new order
                                // first appears as ACEITO, PREPARANDO or PRONTO. Example: 5 was
                                // ACEITO, now PRONTO, giving "Pedido #5 pronto".
                                if (old != null && old[id] != st && (old.containsKey(id) || st in listOf("ACEITO", "PREPARANDO", "PRONTO"))) {
                                    val label = when (st) {
                                        "ACEITO" -> "aceito"
                                        "PREPARANDO" -> "em preparação"
                                        "PRONTO" -> "pronto"
                                        "ENTREGUE" -> "entregue"
                                        "RECUSADO" -> "recusado"
                                        else -> ""
                                    }
                                    // Statuses outside the label table give an empty label and no
                                    // notice.
                                    if (label.isNotEmpty()) notify("Pedido #$id $label", id)
                                }
                            }
                            // Replacing instead of merging forgets orders missing from this
                            // history.
                            statuses = next
                        }
                    } catch (e: Exception) { failed = true }
                }
            } catch (e: Exception) { handler.post { busy = false; if (active && generation == g) failed = true } }
        }.start()
    }

    /**
     * Shows the toast in every case, but posts the system notification only when
     * POST_NOTIFICATIONS is granted on API 33 and above; reusing the id replaces an earlier notice
     * for the same order or event.
     */
    private fun notify(message: String, id: Int) {
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel("arena7_orders_v433", "ARENA 7 - Pedidos", NotificationManager.IMPORTANCE_HIGH)
        ch.enableVibration(true); manager.createNotificationChannel(ch)
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) return
        manager.notify(id, NotificationCompat.Builder(activity, "arena7_orders_v433")
            .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("ARENA 7").setContentText(message).setAutoCancel(true).build())
    }
}

/*
 * The start screen: customer or staff mode, login against the configured server and customer
 * registration, then the portal. normalizeServer turns a typed address into the base URL.
 */
package br.com.zenvivik.app

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal const val CLOUD_BASE = "https://203.0.113.10"

// Trims the typed address, adds https:// when no scheme is given and drops a trailing slash; a
// blank address gives the cloud base.
internal fun normalizeServer(raw: String): String = raw.trim().trimEnd('/').let {
    if (it.isEmpty()) CLOUD_BASE else if ("://" in it) it else "https://$it"
}

class MainActivity : Activity() {
    private val updater by lazy { ArenaUpdater(this) }
    private val prefs by lazy { getSharedPreferences("pdv_app", MODE_PRIVATE) }
    override fun onResume() { super.onResume(); updater.start() }
    override fun onPause() { updater.stop(); super.onPause() }
    private fun text(id: Int) = requireViewById<EditText>(id).text.toString().trim()
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_main)
        val boxes = listOf(R.id.modeBox, R.id.customerLoginBox, R.id.loginBox)
        fun click(id: Int, action: () -> Unit) = requireViewById<View>(id).setOnClickListener { action() }
        fun show(box: Int) = boxes.forEach { requireViewById<View>(it).visibility = if (it == box) View.VISIBLE else View.GONE }
        prefs.getString("server", null)?.let { s -> listOf(R.id.server, R.id.customerServer).forEach { requireViewById<EditText>(it).setText(s) } }
        click(R.id.modeClient) { show(R.id.customerLoginBox) }
        click(R.id.modeTeam) { show(R.id.loginBox) }
        click(R.id.backClient) { show(R.id.modeBox) }
        click(R.id.backTeam) { show(R.id.modeBox) }
        click(R.id.login) { if (text(R.id.user).isEmpty() || text(R.id.pass).isEmpty()) toast("Informe usuário e senha") else
            enter(R.id.server, "/api/staff/login", JSONObject().put("user", text(R.id.user)).put("pass", text(R.id.pass)), true) }
        click(R.id.customerLogin) { if (text(R.id.customerPhone).isEmpty() || text(R.id.customerPin).isEmpty()) toast("Informe telefone e PIN") else
            enter(R.id.customerServer, "/api/customer/login", JSONObject().put("phone", text(R.id.customerPhone)).put("pin", text(R.id.customerPin)), false) }
        click(R.id.customerRegister) {
            val f = listOf("Nome", "Telefone", "E-mail", "CPF", "PIN", "Confirmar PIN").map { h -> EditText(this).apply { hint = h; setSingleLine() } }
            val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; f.forEach { addView(it) } }
            val listener = RegisterDialogListener(this, f[0], f[1], f[2], f[3], f[4], f[5])
            AlertDialog.Builder(this).setTitle("Cadastro de cliente").setView(form).setNegativeButton("Cancelar", listener).setPositiveButton("Cadastrar", listener).show()
        }
    }
    // Register dialog buttons: only Cadastrar does anything; the dialog closes by itself.
    internal fun onDialogClick(name: EditText, phone: EditText, email: EditText, cpf: EditText, pin: EditText, confirm: EditText, di: DialogInterface, i: Int) {
        if (i != DialogInterface.BUTTON_POSITIVE) return
        val v = listOf(name, phone, email, cpf, pin, confirm).map { it.text.toString().trim() }
        if (v.any { it.isEmpty() }) toast("Preencha todos os campos") else if (v[4] != v[5]) toast("Os PINs não conferem") else
            enter(R.id.customerServer, "/api/customer/register", JSONObject().put("name", v[0]).put("phone", v[1]).put("email", v[2]).put("cpf", v[3]).put("pin", v[4]), false)
    }
    // Saves the server, asks the updater for entry, then posts on a worker thread; a 200 answer
    // carries the session cookie (and the staff role) into the portal.
    private fun enter(server: Int, path: String, body: JSONObject, staff: Boolean) {
        val base = normalizeServer(text(server))
        if (!valid(base)) return toast("Endereço inválido")
        prefs.edit().putString("server", base).apply()
        if (!updater.allowEntry()) return
        Thread {
            val result: Any = try {
                val c = URL(base + path).openConnection() as HttpsURLConnection
                try {
                    c.connectTimeout = 12_000; c.readTimeout = 20_000; c.requestMethod = "POST"; c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json")
                    c.outputStream.use { it.write(body.toString().toByteArray()) }
                    if (c.responseCode != 200) "Acesso recusado (${c.responseCode})" else {
                        val answer = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
                        Intent(this, PremiumActivity::class.java).putExtra("base", base).putExtra("role", answer.optString("role"))
                            .putExtra(if (staff) "staffCookie" else "customerCookie", c.getHeaderField("Set-Cookie").orEmpty().substringBefore(';'))
                    }
                } finally { c.disconnect() }
            } catch (e: Exception) { "Servidor indisponível" }
            runOnUiThread { if (result is Intent) startActivity(result) else toast(result.toString()) }
        }.start()
    }
}

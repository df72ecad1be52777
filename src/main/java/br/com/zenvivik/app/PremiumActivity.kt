/*
 * Shows a customer or staff web portal in a WebView and keeps navigation inside a role-based set
 * of pages on the configured server. onCreate reads the session cookie and role from the intent
 * and clears all cookies. It then sets the staff cookie, or otherwise the customer cookie, and
 * only loads the first page once that cookie is stored. pages() feeds the menu, the back fallback
 * and the navigation filter. File uploads pass through a single pending callback under request
 * code 71. The updater and notice poller run only while the activity is resumed.
 */
package br.com.zenvivik.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.pm.PackageInfoCompat

internal fun valid(s: String) = s.matches(Regex("https?://[A-Za-z0-9.-]+(:[0-9]{1,5})?")) && (Uri.parse(s).port in -1..65535)

class PremiumActivity : Activity() {
    /**
     * Holds the WebView's pending file-chooser callback; each stored callback is answered once,
     * with null when nothing was picked, and then cleared.
     */
    private lateinit var web: WebView; private var file: ValueCallback<Array<Uri>>? = null
    private val updater by lazy { ArenaUpdater(this) }
    private val notices by lazy { ArenaPortalNotices(this) }
    /**
     * Set once in onCreate from intent extras; current records the last path passed to load.
     */
    private var base = CLOUD_BASE; private var staff = ""; private var customerSession = ""; private var role = ""; private var current = ""
    private val prefs by lazy { getSharedPreferences("pdv_app", MODE_PRIVATE) }
    /**
     * The notice poller is told whether a staff session exists; onPause stops things in the
     * reverse order.
     */
    override fun onResume() { super.onResume(); updater.start(); notices.start(staff.isNotEmpty(), base) }
    override fun onPause() { notices.stop(); updater.stop(); super.onPause() }
    private fun same(u: Uri) = with(Uri.parse(base)) { scheme == u.scheme && host.equals(u.host, true) && port == u.port }
    /**
     * Insertion order matters: the first value is the home page used by Voltar, back and the
     * default start page. Without a staff cookie the four customer pages are returned whatever the
     * role.
     */
    private fun pages(): LinkedHashMap<String,String> {
        if (staff.isEmpty()) return linkedMapOf("CardÃ¡pio / perfil" to "/cliente-premium","CLUB / cashback" to "/club","Esportes" to "/sports","Pagamento no balcÃ£o" to "/pagamento-presencial")
        fun work() = linkedMapOf("Atendimento" to "/atendimento-premium","Comandas" to "/gestao-comandas","Comandas abertas" to "/comandas-abertas","PDV" to "/pdv","Caixa profissional" to "/caixa","Preparo" to "/kds")
        // An empty or unknown role gets only the service page; for CAIXA, /pdv comes first and
        // becomes home.
        val p = when(role) { "CAIXA" -> linkedMapOf("PDV" to "/pdv","Comandas abertas" to "/comandas-abertas","Caixa profissional" to "/caixa"); "COZINHA" -> linkedMapOf("Preparo" to "/kds"); "ADMIN","GERENTE" -> work(); else -> linkedMapOf("Atendimento" to "/atendimento-premium") }
        // putAll appends after the work() entries, so ADMIN and GERENTE keep /atendimento-premium
        // as home.
        if (role in listOf("ADMIN","GERENTE")) p.putAll(linkedMapOf("Financeiro de pagamentos (teste)" to "/financeiro-pagamentos-teste","RelatÃ³rio PIX (teste)" to "/financeiro-pix-teste","Painel gerencial" to "/admin-premium","Estoque / preÃ§os" to "/estoque-premium","Entrada XML" to "/entrada-xml","CLUB gestÃ£o" to "/club-admin","Esportes gestÃ£o" to "/sports-admin"))
        if (role == "ADMIN") { p["Infraestrutura / backup"] = "/infra-premium"; p["AdministraÃ§Ã£o"] = "/admin"; p["GestÃ£o de contas"] = "/contas-admin" }
        return p
    }
    // Customers may additionally open order and PIX payment pages.
    private fun allowed(u: Uri): Boolean { if (!same(u)) return false; if (u.path in pages().values) return true; if (staff.isNotEmpty()) return false; return (u.path ?: "").let { it.startsWith("/mobile/pedido/") || u.path == "/pagamento-pix" || it.startsWith("/pagamento-pix/") } }
    private fun load(path: String) { current = path; web.loadUrl(base + path) }
    private fun settings() {
        val e = EditText(this).apply { setSingleLine(); setText(base) }
        AlertDialog.Builder(this).setTitle("Servidor da ARENA 7").setView(e).setNegativeButton("Cancelar", null).setPositiveButton("Salvar") { _, _ ->
            val b = normalizeServer(e.text.toString())
            if (!valid(b)) Toast.makeText(this, "EndereÃ§o invÃ¡lido", Toast.LENGTH_LONG).show() else {
                web.stopLoading()
                base = b
                prefs.edit().putString("server", b).apply()
                CookieManager.getInstance().removeAllCookies {
                    if (!isFinishing) load("/cliente-premium")
                }
            }
        }.show()
    }
    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        super.onActivityResult(code, result, data)
        // 71 matches the request code used in onShowFileChooser; a cancelled pick or empty data
        // yields null.
        if (code == 71) {
            file?.onReceiveValue(if (result == RESULT_OK) data?.data?.let { arrayOf(it) } else null)
            file = null
        }
    }
    @android.annotation.SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        base = normalizeServer(intent.getStringExtra("base").orEmpty())
        staff = intent.getStringExtra("staffCookie").orEmpty()
        customerSession = intent.getStringExtra("customerCookie").orEmpty()
        role = intent.getStringExtra("role").orEmpty()
        // Finishing here, before the WebView exists, is why onDestroy checks whether web is
        // initialized.
        if (!valid(base)) {
            Toast.makeText(this,"EndereÃ§o invÃ¡lido",Toast.LENGTH_LONG).show()
            finish()
            return
        }
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFF151515.toInt()); fitsSystemWindows = true }
        root.addView(TextView(this).apply { text = if(staff.isEmpty()) "ARENA 7 â€¢ CLIENTE" else "ARENA 7 â€¢ EQUIPE"; textSize = 22f; setTextColor(0xFFFFC400.toInt()); setPadding(16,12,16,8) ; setOnLongClickListener { settings(); true } })
        val bar = LinearLayout(this).also { root.addView(it) }
        // Width 0 with weight 1 makes the three buttons share the bar equally.
        fun button(label: String, action: () -> Unit) = Button(this).apply { text = label; isAllCaps = false; setTextColor(0xFF151515.toInt()); backgroundTintList = ColorStateList.valueOf(0xFFFFC400.toInt()); bar.addView(this, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)); setOnClickListener { action() } }
        button("Menu") {
            val p = pages()
            // The clicked index is mapped through values by position, which lines up with keys
            // because both follow the same LinkedHashMap order.
            AlertDialog.Builder(this).setTitle("ARENA 7").setItems(p.keys.toTypedArray()) { _, i -> load(p.values.elementAt(i)) }.show()
        }
        button("Recarregar") { web.reload() }
        button("Voltar") { if (web.canGoBack()) web.goBack() else load(pages().values.first()) }
        web = WebView(this).apply {
            root.addView(this, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            // Each request's User-Agent carries the app's long version code.
            settings.userAgentString += " Arena7Android/${PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))}"
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = true
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            val cookies = CookieManager.getInstance()
            cookies.setAcceptCookie(true)
            cookies.setAcceptThirdPartyCookies(this, false)
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                    // Subframe navigations are not filtered.
                    if (!req.isForMainFrame) return false
                    // Navigating to the server root acts as logout: all cookies are removed and
                    // flushed, then the activity finishes; returning true cancels that load.
                    if (same(req.url) && req.url.path == "/") {
                        CookieManager.getInstance().removeAllCookies {
                            CookieManager.getInstance().flush()
                            finish()
                        }
                        return true
                    }
                    // Returning true silently cancels any main-frame URL that allowed rejects.
                    return !allowed(req.url)
                }
                override fun onReceivedError(v: WebView, req: WebResourceRequest, e: WebResourceError) {
                    // Subresource failures are ignored; only a failed page load shows the message.
                    if(req.isForMainFrame) Toast.makeText(this@PremiumActivity, "Servidor indisponÃ\u00advel. A consulta de avisos serÃ¡ retomada automaticamente. Use Recarregar para voltar Ã\u00a0 pÃ¡gina.", Toast.LENGTH_LONG).show()
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams): Boolean {
                    // An earlier unanswered callback is released with null before it is replaced.
                    file?.onReceiveValue(null)
                    file = cb
                    // Customers can pick only images, staff any file type.
                    val i = Intent(Intent.ACTION_OPEN_DOCUMENT).apply { type = if(staff.isEmpty()) "image/*" else "*/*"; addCategory(Intent.CATEGORY_OPENABLE) }
                    // If no app can handle the picker, the callback is answered with null at once.
                    try { startActivityForResult(i, 71) } catch(_: Exception) { file?.onReceiveValue(null); file = null }
                    return true
                }
            }
        }
        setContentView(root)
        val cookies = CookieManager.getInstance()
        val target = if (role == "ADMIN") "/admin" else pages().values.first()
        // Old cookies are cleared first. The new cookie is set inside the completion callback, and
        // the page loads only after setCookie finishes, so the first request carries the session.
        // A staff cookie wins over a customer one.
        cookies.removeAllCookies {
            val value = if (staff.isNotEmpty()) staff else customerSession
            if (value.isNotEmpty()) {
                // Path=/ covers every page on the server; Secure and HttpOnly keep the cookie off
                // plain HTTP and away from page scripts.
                cookies.setCookie(base, "$value; Path=/; Secure; HttpOnly") {
                    // The callbacks are asynchronous, so the activity may already be finishing
                    // when they run.
                    if (!isFinishing) load(target)
                }
            } else if (!isFinishing) load(target)
        }
    }
    override fun onBackPressed() { if (web.canGoBack()) web.goBack() else load(pages().values.first()) }
    /**
     * Releases any pending file callback with null, then stops and destroys the WebView only if
     * onCreate got far enough to create it.
     */
    override fun onDestroy() { file?.onReceiveValue(null); file = null; if (::web.isInitialized) web.apply { stopLoading(); destroy() }; super.onDestroy() }
}

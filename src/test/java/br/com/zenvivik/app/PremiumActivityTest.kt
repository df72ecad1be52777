/*
 * Builds PremiumActivity directly from the intent extras that a login would send. It checks the
 * start page, the menu entries and the link rules for each staff role and for a customer. It also
 * checks the file chooser and the settings dialog. The helpers reach into the view tree by
 * position and call the WebView's client and chrome client directly, so the tests depend on the
 * portal's layout order.
 */
package br.com.zenvivik.app

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PremiumActivityTest {
    private val server = Device.server()

    @After fun stop() = server.stop()

    private fun portal(vararg extras: Pair<String, String>): PremiumActivity {
        val intent = Intent().putExtra("base", server.base)
        extras.forEach { intent.putExtra(it.first, it.second) }
        // The 300 ms settle lets the first page load and any start-up calls finish before the
        // assertions.
        return Robolectric.buildActivity(PremiumActivity::class.java, intent).setup().get().also { Device.settle(300) }
    }
    /**
     * Takes the third child of the root layout, so moving the WebView within that layout breaks
     * every test here.
     */
    private fun web(activity: Activity) = (activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(2) as WebView
    /**
     * shouldOverrideUrlLoading returns true when the app handles the URL itself. The negation is
     * therefore true when the WebView would load the page.
     */
    private fun opens(activity: Activity, url: String) = !web(activity).webViewClient.shouldOverrideUrlLoading(web(activity), object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url); override fun isForMainFrame() = true; override fun isRedirect() = false
        override fun hasGesture() = true; override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
    })
    /**
     * FIND_VIEWS_WITH_TEXT matches a TextView whose text contains the given text, ignoring case.
     * first() throws when no view matches.
     */
    private fun byText(activity: Activity, text: String) = ArrayList<View>()
        .also { activity.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first()
    /**
     * Opens the menu and returns the labels of the list dialog's items, in adapter order.
     */
    private fun menu(activity: Activity): List<String> {
        byText(activity, "Menu").performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    @Test fun portalRulesFollowRoleAndSession() {
        // A cashier starts on /pdv with three menu entries. The test expects that neither another
        // host nor a customer order page opens in the WebView.
        val caixa = portal("staffCookie" to "arena7_session=x", "role" to "CAIXA")
        assertEquals(listOf("PDV", "Comandas abertas", "Caixa profissional"), menu(caixa))
        assertEquals(server.base + "/pdv", shadowOf(web(caixa)).lastLoadedUrl)
        assertEquals(false, opens(caixa, "https://example.com/pdv"))
        assertEquals(false, opens(caixa, server.base + "/mobile/pedido/5"))
        val admin = portal("staffCookie" to "arena7_session=x", "role" to "ADMIN")
        assertEquals(server.base + "/admin", shadowOf(web(admin)).lastLoadedUrl)
        // An admin starts on /admin, and the test expects 16 menu entries.
        assertEquals(16, menu(admin).size)
        assertEquals(listOf("Preparo"), menu(portal("staffCookie" to "arena7_session=x", "role" to "COZINHA")))
        // A customer has four menu entries and may open an order page that the cashier above could
        // not.
        val customer = portal("customerCookie" to "arena7_session=y")
        assertEquals(4, menu(customer).size)
        assertEquals(true, opens(customer, server.base + "/mobile/pedido/5"))
        var picked: Array<Uri>? = null
        // The chooser has to start a picker for result with request code 71. A RESULT_OK with data
        // then has to reach the callback as a one-element array.
        web(customer).webChromeClient!!.onShowFileChooser(web(customer), ValueCallback { picked = it }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN; override fun getAcceptTypes() = arrayOf("image/*"); override fun isCaptureEnabled() = false
            override fun getTitle() = null; override fun getFilenameHint() = null; override fun createIntent() = Intent()
        })
        val pick = shadowOf(customer).nextStartedActivityForResult
        assertEquals(71, pick.requestCode)
        shadowOf(customer).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, Intent().setData(Uri.parse("content://fotos/1")))
        assertEquals("content://fotos/1", picked!!.single().toString())
        // The test expects that the customer's root path is not loaded in the WebView and that the
        // activity finishes soon after.
        assertEquals(false, opens(customer, server.base + "/")); Device.settle(300)
        assertTrue(customer.isFinishing)
    }

    @Test fun settingsDialogSavesServerAndReloads() {
        val customer = portal("customerCookie" to "arena7_session=y")
        // A second server on the same data folder gets a different port, so the saved origin shows
        // which server the dialog chose.
        val other = ArenaServer(server.dir)
        try {
            // A long click on the CLIENTE label opens the settings dialog, whose view is a single
            // EditText.
            byText(customer, "CLIENTE").performLongClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            (shadowOf(dialog).view as EditText).setText(" " + other.base.removePrefix("https://") + "/ ")
            // The typed text has spaces, no scheme and a trailing slash. The test expects the
            // saved value to be the clean https origin and the customer page to reload from it.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); Device.settle(300)
            assertEquals(other.base, customer.getSharedPreferences("pdv_app", 0).getString("server", ""))
            assertEquals(other.base + "/cliente-premium", shadowOf(web(customer)).lastLoadedUrl)
        } finally { other.stop() }
    }
}

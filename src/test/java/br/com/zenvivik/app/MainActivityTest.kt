package br.com.zenvivik.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = Device.server()
    /**
     * Property initialisers run in the order they are declared. The server, and the preference
     * that Device.server writes, therefore exist before this activity is created.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Device.settle() }

    @After fun stop() = server.stop()

    private fun type(id: Int, text: String) = activity.requireViewById<TextView>(id).setText(text)
    private fun click(id: Int) { activity.requireViewById<TextView>(id).performClick(); Device.settle() }
    /**
     * nextStartedActivity removes the intent it returns, and it gives null when nothing was
     * started.
     */
    private fun portal() = shadowOf(activity).nextStartedActivity

    @Test fun staffLoginOpensPortalWithRoleAndCookie() {
        click(R.id.modeTeam); type(R.id.user, "gerente"); type(R.id.pass, "errada"); click(R.id.login)
        assertEquals("Acesso recusado (401)", ShadowToast.getTextOfLatestToast()); assertNull(portal())
        type(R.id.pass, "gerente123"); click(R.id.login)
        val intent = portal()
        // The portal has to receive the same origin that the preference points at.
        assertEquals(server.base, intent.getStringExtra("base"))
        assertEquals("GERENTE", intent.getStringExtra("role"))
        assertEquals(true, intent.getStringExtra("staffCookie")!!.startsWith("arena7_session="))
    }

    @Test fun customerLoginOpensPortalWithCustomerCookie() {
        click(R.id.modeClient); type(R.id.customerPhone, "11999990000"); type(R.id.customerPin, "1234"); click(R.id.customerLogin)
        val intent = portal()
        assertEquals(PremiumActivity::class.java.name, intent.component!!.className)
        assertEquals(true, intent.getStringExtra("customerCookie")!!.startsWith("arena7_session="))
    }

    /**
     * Fills the dialog's first six children in form order: name, phone, email, cpf, pin and the
     * pin confirmation. This is the order RegisterDialogListener passes them to onDialogClick.
     */
    private fun register(confirm: String) {
        click(R.id.customerRegister)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val form = shadowOf(dialog).view as ViewGroup
        listOf("Ana", "11988887777", "ana@example.com", "98765432100", "4321", confirm)
            .forEachIndexed { i, text -> (form.getChildAt(i) as EditText).setText(text) }
        // Returns after the settle, so a register call ends with either the mismatch toast or the
        // server's answer handled.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); Device.settle()
    }

    @Test fun registrationChecksPinsThenOpensPortal() {
        // When the two PINs differ, the test expects a toast and no portal.
        click(R.id.modeClient); register("4320")
        assertEquals("Os PINs não conferem", ShadowToast.getTextOfLatestToast()); assertNull(portal())
        register("4321")
        assertEquals(true, portal().getStringExtra("customerCookie")!!.startsWith("arena7_session="))
        assertEquals(true, server.dir.resolve("customers.txt").readText().contains(";Ana;11988887777;"))
    }

    /**
     * The test expects the following rules. A blank entry gives a default origin. A bare host:port
     * gets https. Surrounding spaces and a trailing slash are dropped. An explicit http scheme is
     * kept. valid rejects a non-http scheme and a port above 65535.
     */
    @Test fun typedServerBecomesAValidOrigin() {
        assertEquals("https://203.0.113.10", normalizeServer("  "))
        assertEquals("https://127.0.0.1:8443", normalizeServer(" 127.0.0.1:8443/ "))
        assertEquals("http://127.0.0.1", normalizeServer("http://127.0.0.1/"))
        assertEquals(listOf(true, false, false), listOf("127.0.0.1:8443", "ftp://x", "host:99999").map { valid(normalizeServer(it)) })
    }
}

package br.com.zenvivik.app

import android.Manifest
import android.app.NotificationManager
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ArenaPortalNoticesTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own copied data folder and
     * a fresh server. Device.server also points the app's "server" preference at that server.
     */
    private val server = Device.server()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Stops this test's server; the next test instance starts its own.
     */
    @After fun stop() = server.stop()

    // Logs in on the start screen, opens the portal that it starts and lets the first poll place the baseline.
    private fun login(mode: Int, button: Int, vararg fields: Pair<Int, String>) {
        // The settle lets the start screen finish its own start-up work before the test clicks
        // anything.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Device.settle() }
        main.requireViewById<TextView>(mode).performClick()
        fields.forEach { main.requireViewById<TextView>(it.first).setText(it.second) }
        main.requireViewById<TextView>(button).performClick(); Device.settle()
        // The intent that the login started carries the base, the role and the cookie extras, so
        // the portal opens as it would after a real login.
        Robolectric.buildActivity(PremiumActivity::class.java, shadowOf(main).nextStartedActivity).setup(); Device.settle(3000)
    }

    @Test fun staffFeedPlacesCursorThenNotifiesOnce() {
        // Grants the notification permission so that the app may post the notification this test
        // expects.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        login(R.id.modeTeam, R.id.login, R.id.user to "gerente", R.id.pass to "gerente123")
        assertEquals(0, ShadowToast.shownToastCount())
        server.dir.resolve("events.txt").appendText("3;ACEITO\n"); Device.settle(11000)
        assertEquals(1, ShadowToast.shownToastCount()); assertEquals("Pedido aceito para preparo", ShadowToast.getTextOfLatestToast())
        // single() fails on zero notifications and on more than one, so this line also checks that
        // the event was told only once.
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("arena7_orders_v433", notice.channelId)
    }

    @Test fun customerStatusChangeNotifiesAfterFirstRead() {
        login(R.id.modeClient, R.id.customerLogin, R.id.customerPhone to "11999990000", R.id.customerPin to "1234")
        assertEquals(0, ShadowToast.shownToastCount())
        // The change happens while the profile answers 500, and is still told once the server is back.
        val customers = server.dir.resolve("customers.txt"); val saved = customers.readText(); customers.writeText("")
        server.dir.resolve("orders.txt").apply { writeText(readText().replace("2;1;PREPARANDO", "2;1;PRONTO")) }; Device.settle(6000)
        customers.writeText(saved); Device.settle(6000)
        // The test expects two toasts in all, the latest being the status change of order 2.
        assertEquals(2, ShadowToast.shownToastCount()); assertEquals("Pedido #2 pronto", ShadowToast.getTextOfLatestToast())
    }
}

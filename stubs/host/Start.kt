/*
 * Host stand-in, not app code: the start. Runs MainActivity under Robolectric against the server
 * stand-in and plays the user and the device: it reads commands from standard input and after each
 * prints the screen, an open dialog, new toasts and notifications, the WebView's URL and the intents
 * the app started, opening those that name one of the app's activities. Commands:
 *   type ID TEXT | click ID-or-text | long ID-or-text | dialog BUTTON-or-item | field N TEXT
 *   back | wait SECONDS | quit | allow (grants package installs on the settings screen, back to the app)
 */
package br.com.zenvivik.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private var toasts = 0
    private var notices = 0
    private val top get() = stack.last().get()

    @Test fun run() {
        val server = Device.server()
        println("Servidor ${server.base}, arquivos em ${server.dir}")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        stack += Robolectric.buildActivity(MainActivity::class.java).setup()
        Device.settle(); show()
        for (line in generateSequence(::readLine)) {
            val (command, arg, rest) = (line.trim().split(" ", limit = 3) + listOf("", "")).map { it.trim() }
            try {
                when (command) {
                    "type" -> (view(arg) as TextView).setText(rest)
                    "click" -> view("$arg $rest".trim()).performClick()
                    "long" -> view("$arg $rest".trim()).performLongClick()
                    "dialog" -> choose("$arg $rest".trim())
                    "field" -> fields(dialog()!!.window!!.decorView)[arg.toInt() - 1].setText(rest)
                    "back" -> top.onBackPressed()
                    "wait" -> Device.settle((arg.toDouble() * 1000).toLong())
                    "allow" -> { shadowOf(app.packageManager).setCanRequestPackageInstalls(true); stack.last().pause().resume() }
                    "quit" -> break
                    "" -> {}
                    else -> println("Comando desconhecido: $command")
                }
            } catch (e: Exception) { println("Erro: $e") }
            Device.settle(); show()
            if (stack.isEmpty()) break
        }
        server.stop()
    }

    private fun dialog() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing } as AlertDialog?

    private fun views(root: View): List<View> =
        if (!root.isShown) emptyList() else listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private fun fields(root: View) = views(root).filterIsInstance<EditText>()

    // A view of the top activity by resource id name, else by its text.
    private fun view(key: String): View {
        val id = app.resources.getIdentifier(key, "id", app.packageName)
        return views(top.window.decorView).firstOrNull { it.id == id && id != 0 || (it as? TextView)?.text?.toString() == key }
            ?: error("Sem view $key")
    }

    private fun choose(key: String) {
        val dialog = dialog() ?: error("Sem dialogo")
        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL).map { dialog.getButton(it) }
            .firstOrNull { it?.isShown == true && it.text.toString().equals(key, true) }?.let { it.performClick(); return }
        val list = dialog.listView ?: error("Sem botao $key")
        val item = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == key }
        list.performItemClick(list.adapter.getView(item, null, list), item, list.adapter.getItemId(item))
    }

    private fun describe(root: View) = views(root).mapNotNull {
        when {
            it is EditText -> "  [${if (it.id > 0) app.resources.getResourceEntryName(it.id) else "campo"}] ${it.text.ifEmpty { it.hint ?: "" }}"
            it is TextView && it.text.isNotEmpty() -> "  ${if (it.isClickable) "(${it.text})" else it.text}"
            it is WebView -> "  WebView: ${shadowOf(it).lastLoadedUrl}"
            else -> null
        }
    }.forEach(::println)

    private fun show() {
        for (activity in stack.map { it.get() } + app) {
            while (true) {
                val intent = shadowOf(activity as android.content.ContextWrapper).nextStartedActivity ?: break
                println("Intent: $intent ${intent.extras?.keySet()?.associateWith { intent.extras!!.get(it) } ?: ""}")
                if (intent.data?.scheme == "content") println("  abre ${app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes().size }} bytes")
                if (intent.component?.packageName == app.packageName) open(intent)
            }
        }
        while (stack.isNotEmpty() && top.isFinishing) {
            stack.removeAt(stack.size - 1).pause().stop().destroy()
            stack.lastOrNull()?.restart()?.resume()
        }
        if (stack.isEmpty()) { println("App fechado"); return }
        println("== ${top.javaClass.simpleName}")
        describe(top.window.decorView)
        dialog()?.let { d ->
            println("== Dialogo")
            describe(d.window!!.decorView)
            d.listView?.let { list -> (0 until list.adapter.count).forEach { println("  - ${list.adapter.getItem(it)}") } }
        }
        val shown = shadowOf(app).shownToasts
        shown.drop(toasts).forEach { println("Toast: ${ReflectionHelpers.getField<String>(Shadow.extract(it), "text")}") }
        toasts = shown.size
        val all = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        all.drop(notices).forEach { println("Notificacao [${it.channelId}]: ${it.extras.getString(Notification.EXTRA_TEXT)}") }
        notices = all.size
    }

    private fun open(intent: Intent) {
        stack.last().pause().stop()
        @Suppress("UNCHECKED_CAST")
        stack += Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        Device.settle()
    }
}

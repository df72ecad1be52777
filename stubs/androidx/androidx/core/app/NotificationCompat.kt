/*
 * Stand-in for androidx.core's NotificationCompat (androidx.core is not served by the registries
 * here): a Builder with the setters the app calls, building a real Notification on its channel.
 */
package androidx.core.app

import android.app.Notification
import android.content.Context

class NotificationCompat {
    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence) = apply { builder.setContentText(text) }
        fun setAutoCancel(cancel: Boolean) = apply { builder.setAutoCancel(cancel) }
        fun build(): Notification = builder.build()
    }
}

/*
 * Static helpers, most wrapping a single platform call in a plain function: a cast, a getter,
 * three constructors and a field write, sharing no state and needing no call order.
 */
package androidx.activity

import android.app.Notification
import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.res.Configuration
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

object ComponentDialogApiModelOutline0 {
    /**
     * Null passes through as null, while a non-null object of another type throws
     * ClassCastException.
     */
    @JvmStatic
    fun toOnBackInvokedCallback(obj: Any?): OnBackInvokedCallback? = obj as OnBackInvokedCallback?

    @JvmStatic
    fun getOnBackInvokedDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher = dialog.getOnBackInvokedDispatcher()

    @JvmStatic
    fun createJobWorkItem(intent: Intent?): JobWorkItem = JobWorkItem(intent)

    @JvmStatic
    fun createShortcutInfoBuilder(context: Context?, id: String?): ShortcutInfo.Builder = ShortcutInfo.Builder(context, id)

    @JvmStatic
    fun setColorMode(configuration: Configuration, colorMode: Int) {
        // Mutates the caller's Configuration in place, storing the value without any check.
        configuration.colorMode = colorMode
    }

    @JvmStatic
    fun createProgressStyle(): Notification.ProgressStyle = Notification.ProgressStyle()

    @JvmStatic
    fun noOp() {
        // do nothing
    }
}

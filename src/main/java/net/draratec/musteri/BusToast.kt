/*
 * Shows short messages as a Snackbar tinted with the app's toast colours and anchored to the main
 * content view. A string-resource overload resolves the text and delegates. legacyToast is kept
 * for plain system toasts.
 */
package net.draratec.musteri

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar

/** Mesajlari tema renkli Snackbar ile gosterir. */
object BusToast {

    fun show(activity: AppCompatActivity, message: CharSequence, longDuration: Boolean = true) {
        // A Snackbar needs an attached view, so nothing is shown for a finishing or destroyed
        // activity.
        if (activity.isFinishing || activity.isDestroyed) return
        // Falls back to the window's content root. If neither view is found, the message is
        // silently dropped.
        val anchor = activity.findViewById<View>(R.id.mainContent)
            ?: activity.findViewById<View>(android.R.id.content)
            ?: return
        val length = if (longDuration) Snackbar.LENGTH_LONG else Snackbar.LENGTH_SHORT
        Snackbar.make(anchor, message, length)
            .setBackgroundTint(ContextCompat.getColor(activity, R.color.toast_background))
            .setTextColor(ContextCompat.getColor(activity, R.color.toast_text))
            .setTextMaxLines(4)
            .show()
    }

    /**
     * Same defaults as the text overload, which does the actual display.
     */
    fun show(activity: AppCompatActivity, resId: Int, longDuration: Boolean = true) {
        show(activity, activity.getString(resId), longDuration)
    }

    fun legacyToast(activity: AppCompatActivity, message: CharSequence, length: Int = Toast.LENGTH_LONG) {
        Toast.makeText(activity, message, length).show()
    }
}

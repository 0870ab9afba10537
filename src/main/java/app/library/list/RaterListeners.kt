package app.library.list

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

/**
 * RATE IT: opens this app's store page, or its web page when no store app is there, and never
 * prompts again.
 */
class RateClickListener(private val activity: Activity, private val editor: SharedPreferences.Editor) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        try {
            // The store app is tried first; ActivityNotFoundException means nothing handles
            // market: links.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
        } catch (anfe: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${activity.packageName}")))
        }
        // Rating also sets dontshowagain and dismisses, by running the decline path.
        NoThanksListener(editor).onClick(dialog, which)
    }
}

/**
 * No, thanks: the prompt is never shown again.
 */
class NoThanksListener(private val editor: SharedPreferences.Editor) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        editor.putBoolean("dontshowagain", true)
        // apply writes the flag in the background without blocking the click.
        editor.apply()
        dialog.dismiss()
    }
}

/**
 * Remind me later: closes the dialog; the next launch past the threshold asks again.
 */
object RemindLaterListener : DialogInterface.OnClickListener {
    /**
     * Nothing is stored, so the saved launch count and first-launch date stay as they were.
     */
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
}

/**
 * The sort dialog's CANCEL: closes it and leaves the list as it is.
 */
object CancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
}

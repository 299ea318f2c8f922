package com.belveren.missinglettersforkids

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri

/**
 * Asks the player to rate the app. Rating opens the store page and stores the OPENCOUNT sentinel
 * 99999, which stops the prompt for good; Later only closes it.
 */
class RateDialog {
    fun show(activity: Activity) {
        AlertDialog.Builder(activity).apply {
            setTitle("Rate us")
            setMessage("Do you like Missing Letters for Kids? Please rate it on Google Play.")
            setPositiveButton("Rate") { _, _ ->
                val appObject = activity.applicationContext as MainTTSApplication
                // commit writes at once, so the sentinel is stored before the store page takes
                // over.
                appObject.sharedPreferencesEditor.putInt("OPENCOUNT", 99999).commit()
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(
                        "https://play.google.com/store/apps/details?id=com.belveren.missinglettersforkids"
                    )
                }.also { activity.startActivity(it) }
            }
            // A null listener only dismisses; OPENCOUNT is left as it is.
            setNegativeButton("Later", null)
        }.create().show()
    }
}

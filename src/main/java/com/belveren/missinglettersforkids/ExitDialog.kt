/*
 * Shows a non-cancelable confirmation dialog whose custom layout can carry a large banner ad. The
 * constructor creates the AdView with a test or close-dialog unit id and attaches its listener.
 * Only when showAd is true does it start loading, so the ad can be ready before the dialog opens.
 * showExitDialog builds the dialog, routes its buttons to the GameScreenListener and moves the
 * shared AdView into the ad container of the layout. The owner forwards destroy, resume and pause
 * to the AdView.
 */
package com.belveren.missinglettersforkids

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

class ExitDialog
    (private val listener: GameScreenListener, private val context: Context, isDebug: Boolean, private val showAd: Boolean) {
    private val adView: AdView = AdView(context).apply {
            adUnitId = context.getString(if (isDebug) R.string.adunitidBannerTest else R.string.adunitidBannerClose)
        }
    private var bannerLoaded: Boolean = false

    init {
        attachListener()
        if (showAd) loadBannerAd()
    }

    private fun getLargeBannerSize(): AdSize {
        return AdSize.LARGE_BANNER
    }


    private fun loadBannerAd() {

        val adRequest = AdRequest.Builder().build()
        adView.adSize = getLargeBannerSize()
        adView.loadAd(adRequest)
    }

    private fun showBannerView() {
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        adView.layoutParams = params
        bannerLoaded = true
    }


    private fun attachListener() {
        adView.adListener = object : AdListener() {
            override fun onAdClicked() {

            }

            override fun onAdClosed() {

            }

            override fun onAdLoaded() {
                // Layout params are set once, on the first successful load.
                if (!bannerLoaded)
                    showBannerView()
            }

            override fun onAdOpened() {
            }
        }
    }

    fun destroy() {
        adView.destroy()
    }

    fun resume() {
        adView.resume()
    }

    fun pause() {
        adView.pause()
    }

    // A msgType of "EXIT" makes the positive button call exitActivity and puts the exitApp string
    // in the title view. Any other value shows strMsg there and makes the positive button call
    // restoreFullscreen.
    fun showExitDialog(
        title: String, message: String, btnPositive: String?, btnSecond: String,
        strMsg: String, msgType: String,
    ) {
        pause()
        val dialog = AlertDialog.Builder(context)
        if (title.isNotEmpty()) dialog.setTitle(title)
        if (message.isNotEmpty()) dialog.setMessage(message)
        dialog.setCancelable(false)
        dialog.setPositiveButton(btnPositive, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                if (msgType == "EXIT") listener.exitActivity()
                else listener.restoreFullscreen()
            }
        })

        // With an empty btnSecond only the positive button exists, and since the dialog is not
        // cancelable, that button is the only way to close it.
        if (btnSecond.isNotEmpty())
            dialog.setNegativeButton(btnSecond, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    listener.restoreFullscreen()
                }
            })

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val alertLayout = inflater.inflate(R.layout.dlg_bannerads_exit_app, null)
        dialog.setView(alertLayout)
        val tvTitle = alertLayout.findViewById<TextView>(R.id.tv_title)
        if (msgType == "EXIT") tvTitle.text = context.resources.getString(R.string.exitApp)
        else tvTitle.text = strMsg

        TextViewCompat.setAutoSizeTextTypeWithDefaults(tvTitle, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)

        // Add the adView to the view hierarchy.
        if (showAd) {
            val adsLayout = alertLayout.findViewById<LinearLayout>(R.id.ll_ads)
            // The same AdView is reused for every dialog, and a View may have only one parent.
            // addView would throw IllegalStateException if the view were still inside the
            // container of an earlier dialog, so clearing that old container detaches it first.
            if (adView.parent != null) {
                (adView.parent as ViewGroup).removeAllViews()
            }
            adsLayout.removeAllViews()
            adsLayout.addView(adView)
        }
        dialog.create().show()
    }
}

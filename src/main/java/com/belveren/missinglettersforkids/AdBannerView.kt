/*
 * Builds one adaptive banner AdView for the host activity and starts loading it as soon as the
 * object is created. The init block picks a test or live unit id, attaches the listener, and then
 * sizes and requests the ad. When the first load succeeds, the listener gives the view
 * wrap-content layout params. The caller places adView in a layout and forwards its lifecycle
 * through destroy, resume and pause.
 */
package com.belveren.missinglettersforkids

import android.app.Activity
import android.content.Context
import android.widget.LinearLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

class AdBannerView(myCtx: Context, isDebug: Boolean) {
    private val context: Context = myCtx
    private var bannerLoaded: Boolean = false
    val adView: AdView
    private var screenHeight: Float = 0f
    /**
     * The cast means myCtx must be an Activity, or construction throws ClassCastException.
     */
    private val activity: Activity = myCtx as Activity

    init {
        this.adView = AdView(myCtx)
        adView.setAdUnitId(myCtx.getString(if (isDebug) R.string.adunitidBannerTest else R.string.adunitidBanner))
        // The listener is attached before the request goes out, so the load result reaches it.
        attachListener()
        loadBannerAd()
    }

    private fun computeAdSize(): AdSize {
        val outMetrics = activity.resources.displayMetrics
        val screenWidth = outMetrics.widthPixels.toFloat()
        screenHeight = outMetrics.heightPixels.toFloat()
        val density = outMetrics.density
        // Converts the pixel width to dp and then takes 90 percent. For example, 1080 px at
        // density 2.625 gives 411 dp, and 411 * 0.90 = 369.9 truncates to 369.
        val adWidthPixels = (screenWidth / density).toInt().toDouble()
        val adWidth = (adWidthPixels * 0.90).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
    }


    private fun loadBannerAd() {

        // Create an ad request.
        val adRequest = AdRequest.Builder().build()

        // Set the adaptive ad size on the ad view.
        val adSize = computeAdSize()
        adView.setAdSize(adSize)

        // Start loading the ad in the background.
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
                // bannerLoaded is only ever set and never cleared, so the layout params are
                // applied on the first successful load only.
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
}

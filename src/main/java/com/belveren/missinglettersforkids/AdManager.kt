/*
 * Shows interstitial ads on a fixed cadence and keeps one loaded ad ready. The show methods count
 * calls in counters on MainTTSApplication, so the counts carry across AdManager instances. On the
 * chosen call they either show the held ad or, if none is held, start a load instead. loadAd
 * stores the loaded ad and hooks its full-screen callbacks: once shown the ad is dropped, and on
 * dismissal the GameScreenListeners are told and the next ad is loaded. Every entry point returns
 * at once when adsEnabled is off.
 */
package com.belveren.missinglettersforkids

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class AdManager(myCtx: Context) {
    private var interstitialAd: InterstitialAd? = null
    private val listeners = ArrayList<GameScreenListener>()
    private var context: Context
    private val application: MainTTSApplication = myCtx.applicationContext as MainTTSApplication

    init {
        context = myCtx
    }

    fun addListener(listener: GameScreenListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: GameScreenListener) {
        listeners.remove(listener)
    }

    /**
     * Example: from levelIndex 0, calls one to four only increment it; the fifth reaches 5, shows
     * or loads, and resets to 0. The reset happens even when no ad was held, so that turn passes
     * without an ad.
     */
    fun showAdEveryFifthAction(myActivity: Context) {
        if (!application.adsEnabled) return

        application.levelIndex++
        if (application.levelIndex >= 5) {// every 5th action
            if (interstitialAd != null)
                interstitialAd!!.show(myActivity as Activity) // show ad
            else loadAd()
            application.levelIndex = 0 // reset index
        }
    }

    fun showAdEverySecondAction(myActivity: Context) {
        if (!application.adsEnabled) return

        // Uses the same scheme as showAdEveryFifthAction, with stageIndex and a period of two.
        application.stageIndex++
        if (application.stageIndex >= 2) {// every 2nd action
            if (interstitialAd != null)
                interstitialAd!!.show(myActivity as Activity)
            else loadAd()
            application.stageIndex = 0 // reset index
        }
    }

    fun showAdIfLoaded(myActivity: Context) {
        if (!application.adsEnabled) return

        if (interstitialAd != null)
            interstitialAd!!.show(myActivity as Activity)
        else loadAd()
    }

    fun loadAd() {
        if (!application.adsEnabled) return

        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(context, context.resources.getString(R.string.adunitid), adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d("FullScreenAdsTAG", adError.message)
                    interstitialAd = null
                }

                override fun onAdLoaded(interstitialAdPara: InterstitialAd) {
                    interstitialAd = interstitialAdPara
                    interstitialAd!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            listeners.forEach { it.onAdClosed() }
                            loadAd() // load another ad
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        }

                        override fun onAdShowedFullScreenContent() {
                            // The ad is cleared as soon as it appears because an interstitial is
                            // shown once. Until the reload after dismissal finishes, show calls
                            // fall back to loadAd.
                            interstitialAd = null
                            listeners.forEach { it.onAdShown() }
                        }
                    })
                }
            })
    }
}

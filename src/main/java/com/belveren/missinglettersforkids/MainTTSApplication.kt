/*
 * Holds process-wide state shared with the activities: preferences with a single editor, sound and
 * ad flags, level and stage indices, the ad manager and a text-to-speech engine. onCreate sets up
 * preferences first, then ads, then starts text-to-speech, whose asynchronous callback decides
 * whether speech is usable. Until that callback reports success, speakText does nothing.
 * Activities reach this object by casting applicationContext, so the cast only works when this
 * class is the app's application class.
 */
package com.belveren.missinglettersforkids

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.multidex.MultiDexApplication
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.MobileAds
import java.util.Locale

class MainTTSApplication : MultiDexApplication() {
    private lateinit var ttsObj: TextToSpeech
    lateinit var sharedPreferences: SharedPreferences
    /**
     * One editor shared by all callers, and its changes are stored only after commit or apply.
     */
    lateinit var sharedPreferencesEditor: SharedPreferences.Editor
    /**
     * Set only by the text-to-speech callback and cleared in onTerminate, so it stays false until
     * the engine reports success with English available.
     */
    private var ttsAvailable = false
    var soundOn = true
    private var ttsInitialized = false

    /**
     * True means ad removal has not been bought, and MainMenu overwrites it from preferences.
     */
    var adsEnabled = true

    var levelIndex = 0
    var stageIndex = 0

    var fragmentY = "a"
    var fragmentZ = "B"
    var fragmentA = "N"
    var fragmentB = "r"
    var fragmentC = "K"
    var fragmentD = "E"
    var fragmentE = "s"
    var fragmentF = "a"
    var fragmentG = "E"
    var fragmentH = "g"
    var fragmentI = "t"
    var fragmentJ = "i"
    var fragmentK = "L"
    var fragmentL = "E"
    var fragmentM = "L"
    var fragmentN = "A"

    var adManager: AdManager? = null

    override fun onCreate() {
        super.onCreate()
        // Created before ads and speech so activities can read preferences as soon as they start.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(baseContext)
        sharedPreferencesEditor = sharedPreferences.edit()
        initAds()
        initTts()
    }

    private fun initAds() {
        MobileAds.initialize(this)
        adManager = AdManager(this)
    }

    private fun initTts() {
        //Init TTS
        ttsObj = TextToSpeech(this) { status ->
            ttsInitialized = true
            Log.v("TTSService", "oninit")
            if (status == TextToSpeech.SUCCESS) {
                // LANG_MISSING_DATA and LANG_NOT_SUPPORTED disable speech, while any other result
                // enables it.
                val result = ttsObj.setLanguage(Locale.ENGLISH)
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.v("TTSService", "Language is not available.")
                    ttsAvailable = false
                } else {
                    ttsAvailable = true
                }
            } else {
                Log.v("TTSService", "Could not initialize TextToSpeech.")
                ttsAvailable = false
            }
        }
    }

    /**
     * Reports true only when the active network has a Wi-Fi, cellular or Ethernet transport, which
     * shows a link exists but not that the internet is reachable. Below API 23 it uses the
     * deprecated NetworkInfo, which counts only Wi-Fi and mobile, so Ethernet yields false there.
     */
    fun isNetworkAvailable(): Boolean {
        var result = false
        val connectivityManager = baseContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            if (networkCapabilities != null) {
                result = when {
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->  true
                    else -> false
                }
            }
        } else {
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo != null) {
                result = when {
                    networkInfo.type == ConnectivityManager.TYPE_WIFI ||
                            networkInfo.type == ConnectivityManager.TYPE_MOBILE -> true
                    else -> false
                }
            }
        }
        return result
    }

    fun showAds() {
        // Also needs adManager to be non-null.
        if (adsEnabled) adManager?.loadAd()
    }

    @JvmOverloads
    fun speakText(text: String, ttsSpeed: Float = 1f) {
        ttsInitialized = false
        // Returns silently when the engine is unusable or sound is muted, so callers need no
        // checks of their own.
        if (!ttsAvailable || !soundOn) return
        // 1 is the normal rate, and 0.5 speaks at half speed.
        ttsObj.setSpeechRate(ttsSpeed)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // QUEUE_FLUSH drops any speech still playing, so rapid calls speak only the latest
            // text.
            ttsObj.speak(text, TextToSpeech.QUEUE_FLUSH, null, "id")
        } else {
            @Suppress("DEPRECATION")
            val params = HashMap<String, String>()
            params["utteranceId"] = "MessageId"
            ttsObj.speak(text, TextToSpeech.QUEUE_FLUSH, params)
        }
    }

    /**
     * Only changes the in-memory flag; MainMenu handles persisting it.
     */
    fun muteSound() {
        soundOn = false
    }

    fun unmuteSound() {
        soundOn = true
    }

    /**
     * Releases the engine and marks speech unavailable so speakText returns early afterwards.
     */
    override fun onTerminate() {
        ttsObj.stop()
        ttsObj.shutdown()
        ttsAvailable = false
        super.onTerminate()
    }
}

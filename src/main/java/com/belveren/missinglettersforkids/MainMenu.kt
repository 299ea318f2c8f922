/*
 * Shows the game's start menu and routes every button tap through one click handler, which starts
 * the game, opens store pages, shares the app, buys ad removal, toggles sound or shows the exit
 * dialog. Sound and premium state live on the application object and are read from and written
 * back to its shared preferences under "TTSSound" and "PremiumKey", so they persist across
 * launches. While ads are still enabled, onCreate builds and connects a BillingManager, and its
 * callbacks switch adsEnabled and the no-ads button's visibility. The exit dialog runs through a
 * result launcher registered in onCreate, and result code 555 finishes this menu.
 */
package com.belveren.missinglettersforkids

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

class MainMenu : AppCompatActivity(), View.OnClickListener, PurchaseListener {

    private lateinit var appObject: MainTTSApplication

    private lateinit var ivStart: ImageView
    private lateinit var ivMoreApps: ImageView
    private lateinit var ivShareMe: ImageView
    private lateinit var ivRateUs: ImageView
    private lateinit var ivNoAds: ImageView
    private lateinit var ivExit: ImageView
    private lateinit var ivSound: ImageView

    /**
     * Stays null when premium is already stored or when construction throws, so every later use
     * goes through ?.
     */
    private var billingManager: BillingManager? = null

    /**
     * Registered in onCreate because the result API needs registration before the activity starts;
     * showExitDialog launches it.
     */
    private lateinit var activityResultLaunch: ActivityResultLauncher<Intent>

    /**
     * Shared by onCreate and savePremiumState so both use the same preference entry.
     */
    private var premiumKey = "PremiumKey"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)

        appObject = applicationContext as MainTTSApplication

        // A missing entry defaults to true, so sound is on at first launch.
        val soundState = appObject.sharedPreferences.getBoolean("TTSSound", true)

        ivStart = findViewById(R.id.iv_start)
        ivMoreApps = findViewById(R.id.iv_moreapps)
        ivShareMe = findViewById(R.id.iv_shareme)
        ivRateUs = findViewById(R.id.iv_rateus)
        ivNoAds = findViewById(R.id.iv_noads)
        ivExit = findViewById(R.id.iv_exit)
        ivSound = findViewById(R.id.iv_sound)

        ivStart.setOnClickListener(this)
        ivMoreApps.setOnClickListener(this)
        ivShareMe.setOnClickListener(this)
        ivRateUs.setOnClickListener(this)
        ivNoAds.setOnClickListener(this)
        ivExit.setOnClickListener(this)
        ivSound.setOnClickListener(this)

        // Applies the stored state to both the application flag and the icon so they agree before
        // any tap.
        if (soundState) {
            appObject.unmuteSound()
            ivSound.setImageResource(R.drawable.soundon_selector)
        } else {
            appObject.muteSound()
            ivSound.setImageResource(R.drawable.soundoff_selector)
        }

        // Stored true means not purchased; the default of true keeps ads on for a fresh install,
        // while false hides the button and skips billing setup.
        appObject.adsEnabled = appObject.sharedPreferences.getBoolean(premiumKey, true)

        if (appObject.adsEnabled) {
            appObject.showAds()
            try {
                // This activity serves as both the context and the PurchaseListener; the string
                // names the ad-removal product.
                billingManager = BillingManager(
                    this,
                    this,
                    "com.belveren.missinglettersforkids.removeads_1"
                )
                billingManager!!.startConnection()
            } catch (e: Exception) {
                println("Billing Library Init:${e.message}")
            }
        } else {
            ivNoAds.visibility = View.GONE
        }

        // A failure in the rate prompt is only logged, so menu setup still completes.
        try {
            trackOpenCount()
        } catch (e: Exception) {
            println("Rate Library:${e.message}")
        }

        activityResultLaunch =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()){ result ->
                // Result code 555 closes this activity
                if (result.resultCode == 555) {
                    finish()
                }
            }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_start -> {
                Intent(this, ActivityMissingLetters::class.java).also { startActivity(it) }
            }
            R.id.iv_moreapps -> {
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000")
                }.also { startActivity(it) }
            }
            R.id.iv_shareme -> shareApp()
            R.id.iv_rateus -> {
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(
                        "https://play.google.com/store/apps/details?id=com.belveren.missinglettersforkids"
                    )
                }.also { startActivity(it) }
            }
            R.id.iv_noads -> {
                try {
                    // Does nothing when billingManager is null, e.g. when billing setup threw.
                    billingManager?.launchPurchaseFlow()
                } catch (e: Exception) {
                    println("Billing Library Purchase:${e.message}")
                }
            }
            R.id.iv_exit -> showExitDialog()
            R.id.iv_sound -> {
                // Flips the in-memory flag, updates the icon, then persists with commit, which
                // writes synchronously so the choice is saved before the handler returns.
                appObject.soundOn = !appObject.soundOn
                if (appObject.soundOn) {
                    ivSound.setImageResource(R.drawable.soundon_selector)
                } else {
                    ivSound.setImageResource(R.drawable.soundoff_selector)
                }
                appObject.sharedPreferencesEditor.putBoolean("TTSSound", appObject.soundOn)
                appObject.sharedPreferencesEditor.commit()
            }
        }
    }

    /**
     * Back goes to the same exit dialog as the exit button instead of closing directly.
     */
    override fun onBackPressed() {
        showExitDialog()
    }

    private fun shareApp() {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(
                Intent.EXTRA_SUBJECT,
                "Missing Letters for Kids Mobile Application"
            )
            putExtra(
                Intent.EXTRA_TEXT,
                "Missing Letters for Kids Mobile Application download from Google Play Store https://play.google.com/store/apps/details?id=com.belveren.missinglettersforkids"
            )
        }
        startActivity(Intent.createChooser(shareIntent, "Share application via"))
    }

    private fun savePremiumState() {
        appObject.sharedPreferencesEditor.putBoolean(premiumKey, appObject.adsEnabled)
        appObject.sharedPreferencesEditor.commit()
    }

    /**
     * Reads the count, may show the prompt, then increments, so a first launch reads 0 and stores
     * 1. The fourth launch reads 3, which is greater than 2, and shows the dialog when online. A
     * stored 99999 is never incremented and never shows the dialog.
     */
    private fun trackOpenCount() {
        //Rate us dialog
        var openCount = appObject.sharedPreferences.getInt("OPENCOUNT", 0)
        if (appObject.isNetworkAvailable() && openCount != 99999 && openCount > 2) {
            RateDialog().show(this)
        }
        if (openCount != 99999) {
            openCount++
        }
        // apply writes asynchronously, unlike the commit used for sound and premium.
        appObject.sharedPreferencesEditor.putInt("OPENCOUNT", openCount).apply()
    }

    /**
     * Re-applied on every resume so the menu stays full-screen after returning from other screens.
     */
    override fun onResume() {
        super.onResume()
        hideSystemBars()
    }

    private fun hideSystemBars() {
        // API 30 and above use the insets controller, while older versions fall back to the
        // deprecated visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)

            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())

                // A swipe reveals the bars temporarily, and they hide again afterwards.
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }

    private fun showExitDialog() {
        val intent = Intent(this, MoreApplicationsDialogue::class.java).apply {
            // The offline flag is computed each time the dialog is launched.
            putExtra("OFFLINE", !appObject.isNetworkAvailable())
        }
        activityResultLaunch.launch(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            billingManager?.endConnection()
        } catch (e: Exception) {
            println("Billing Library Destroy:${e.message}")
        }
    }

    /**
     * Restores and persists the ad state, then shows the button again so the purchase can be
     * retried.
     */
    override fun onBillingFailed() {
        appObject.adsEnabled = true
        savePremiumState()
        ivNoAds.visibility = View.VISIBLE
    }

    /**
     * Persisting false makes the next onCreate hide the button and skip billing setup.
     */
    override fun onPurchaseSucceeded() {
        appObject.adsEnabled = false
        savePremiumState()
        ivNoAds.visibility = View.GONE
    }
}

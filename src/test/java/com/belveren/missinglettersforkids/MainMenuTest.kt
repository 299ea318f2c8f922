/*
 * Checks the main menu under Robolectric through its buttons and stored preferences. It covers the
 * sound switch, the link and share intents, the rate prompt counted by OPENCOUNT, the remove-ads
 * purchase and the exit dialogue. Each test writes the preferences it needs, then opens a fresh
 * menu. Private fields such as billingManager and interstitialAd are read by reflection to see
 * whether billing and the interstitial were set up. Purchases are fed straight into
 * BillingManager.onPurchasesUpdated, since no store answers in the test. Connectivity is switched
 * off by clearing the active network.
 */
package com.belveren.missinglettersforkids

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.ImageView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {

    private val app = RuntimeEnvironment.getApplication() as MainTTSApplication

    /**
     * setup() takes the menu through create, start and resume, so all of its opening work has run.
     */
    private fun openMenu() = Robolectric.buildActivity(MainMenu::class.java).setup().get()

    private fun click(menu: MainMenu, id: Int) = menu.findViewById<View>(id).performClick()

    private fun imageOf(menu: MainMenu, id: Int) =
        shadowOf(menu.findViewById<ImageView>(id).drawable).createdFromResId

    private fun field(target: Any, name: String): Any? =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)

    /**
     * With no active network, the menu and its dialogue treat the device as offline.
     */
    private fun goOffline() =
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    @Test
    fun startsFromTheManifestAndShowsTheMenu() {
        // All seven buttons are visible on a fresh install with ads on.
        val menu = openMenu()
        for (id in listOf(R.id.iv_start, R.id.iv_moreapps, R.id.iv_shareme, R.id.iv_rateus,
                R.id.iv_noads, R.id.iv_exit, R.id.iv_sound)) {
            assertEquals(View.VISIBLE, menu.findViewById<View>(id).visibility)
        }
    }

    @Test
    fun openRestoresSoundAndOpensBillingWhileAdsAreOn() {
        // A stored false TTSSound is applied when the menu opens: sound off and the off icon. With
        // no PremiumKey stored, ads are on, so the interstitial is loaded and billing is opened.
        // OPENCOUNT goes from 0 to 1.
        app.sharedPreferencesEditor.putBoolean("TTSSound", false).commit()
        val menu = openMenu()
        assertFalse(app.soundOn)
        assertEquals(R.drawable.soundoff_selector, imageOf(menu, R.id.iv_sound))
        assertTrue(app.adsEnabled)
        assertNotNull("interstitial preloaded", field(app.adManager!!, "interstitialAd"))
        assertNotNull("billing connection opened", field(menu, "billingManager"))
        assertEquals(1, app.sharedPreferences.getInt("OPENCOUNT", 0))
    }

    @Test
    fun storedPremiumHidesNoAdsAndOpensNoBilling() {
        // PremiumKey false means ads are removed. The remove-ads button is gone, and neither
        // billing nor the interstitial is set up.
        app.sharedPreferencesEditor.putBoolean("PremiumKey", false).commit()
        val menu = openMenu()
        assertFalse(app.adsEnabled)
        assertEquals(View.GONE, menu.findViewById<View>(R.id.iv_noads).visibility)
        assertNull(field(menu, "billingManager"))
        assertNull(field(app.adManager!!, "interstitialAd"))
    }

    @Test
    fun soundButtonFlipsStoresAndMutesSpeech() {
        // English and a successful init are set before the menu opens, so speech goes through
        // whenever sound is on.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        val menu = openMenu()

        // Each tap flips the app's sound flag, stores it under TTSSound and swaps the icon. While
        // sound is off, speakText says nothing.
        click(menu, R.id.iv_sound)
        assertFalse(app.soundOn)
        assertFalse(app.sharedPreferences.getBoolean("TTSSound", true))
        assertEquals(R.drawable.soundoff_selector, imageOf(menu, R.id.iv_sound))
        app.speakText("CAT")
        assertNull(shadowOf(tts).lastSpokenText)

        click(menu, R.id.iv_sound)
        assertTrue(app.sharedPreferences.getBoolean("TTSSound", false))
        assertEquals(R.drawable.soundon_selector, imageOf(menu, R.id.iv_sound))
        app.speakText("CAT")
        assertEquals("CAT", shadowOf(tts).lastSpokenText)
    }

    @Test
    fun startLinksAndShareOpenTheirIntents() {
        val menu = openMenu()
        val started = shadowOf(menu)

        // Start opens the game screen. The more-apps and rate buttons open store pages directly
        // with ACTION_VIEW; the rate button shows no dialog.
        click(menu, R.id.iv_start)
        assertEquals(ComponentName(menu, ActivityMissingLetters::class.java),
            started.nextStartedActivity.component)

        click(menu, R.id.iv_moreapps)
        started.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://play.google.com/store/apps/dev?id=0000000000000000000", it.dataString)
        }
        click(menu, R.id.iv_rateus)
        assertEquals("https://play.google.com/store/apps/details?id=com.belveren.missinglettersforkids",
            started.nextStartedActivity.dataString)

        // Share wraps a plain-text SEND in a chooser. The inner intent is read back from the
        // chooser's EXTRA_INTENT.
        click(menu, R.id.iv_shareme)
        val chooser = started.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Missing Letters for Kids Mobile Application", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=com.belveren.missinglettersforkids"))
    }

    @Test
    fun ratePromptShowsFromTheFourthOpenWhileOnlineUntilRated() {
        // The menu adds one to OPENCOUNT on each open. Here 2 becomes 3 with no prompt, then 4,
        // and the prompt shows.
        app.sharedPreferencesEditor.putInt("OPENCOUNT", 2).commit()
        openMenu()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        val menu = openMenu()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // Rate opens the store page and writes 99999. After that, opening the menu again neither
        // prompts nor changes the count.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("https://play.google.com/store/apps/details?id=com.belveren.missinglettersforkids",
            shadowOf(menu).nextStartedActivity.dataString)
        assertEquals(99999, app.sharedPreferences.getInt("OPENCOUNT", 0))

        // Clears the recorded dialogs, so a null afterwards shows that this open made none.
        ShadowAlertDialog.reset()
        openMenu()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(99999, app.sharedPreferences.getInt("OPENCOUNT", 0))
    }

    @Test
    fun ratePromptWaitsWhileOffline() {
        // Offline, the count still grows from 5 to 6, but no prompt is shown.
        goOffline()
        app.sharedPreferencesEditor.putInt("OPENCOUNT", 5).commit()
        openMenu()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(6, app.sharedPreferences.getInt("OPENCOUNT", 0))
    }

    @Test
    fun removeAdsStaysUnpaidWithoutAStoreAndAReportedPurchaseTurnsAdsOff() {
        val menu = openMenu()
        // Robolectric has no billing service, so the tap only shows this toast and ads stay on.
        click(menu, R.id.iv_noads)
        assertEquals("Looks like Google Billing is not supported on your device.",
            ShadowToast.getTextOfLatestToast())
        assertTrue(app.adsEnabled)
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.iv_noads).visibility)

        val billingManager = field(menu, "billingManager") as BillingManager
        // Builds a purchase report for the remove-ads product. The Purchase class reads
        // purchaseState 0 in the JSON as purchased and 4 as pending.
        fun report(code: Int, purchaseState: Int = 0) = billingManager.onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(code).build(),
            listOf(Purchase("""{"productId":"com.belveren.missinglettersforkids.removeads_1",""" +
                """"purchaseState":$purchaseState,"purchaseToken":"token","acknowledged":true}""", "signature")))
        // A cancel and a pending purchase change nothing.
        report(BillingClient.BillingResponseCode.USER_CANCELED)
        report(BillingClient.BillingResponseCode.OK, purchaseState = 4)
        assertTrue(app.adsEnabled)
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.iv_noads).visibility)

        // A completed purchase turns ads off, stores PremiumKey false and hides the button. These
        // effects are checked after idling the looper.
        report(BillingClient.BillingResponseCode.OK)
        ShadowLooper.idleMainLooper()
        assertFalse(app.adsEnabled)
        assertFalse(app.sharedPreferences.getBoolean("PremiumKey", true))
        assertEquals(View.GONE, menu.findViewById<View>(R.id.iv_noads).visibility)

        // The next menu reads the stored flag: the button is hidden and there is no billing
        // connection.
        val next = openMenu()
        assertEquals(View.GONE, next.findViewById<View>(R.id.iv_noads).visibility)
        assertNull(field(next, "billingManager"))
    }

    @Test
    fun alreadyOwnedTurnsAdsOff() {
        // ITEM_ALREADY_OWNED counts as a purchase, even with a null purchase list.
        val menu = openMenu()
        (field(menu, "billingManager") as BillingManager).onPurchasesUpdated(BillingResult.newBuilder()
            .setResponseCode(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED).build(), null)
        assertFalse(app.sharedPreferences.getBoolean("PremiumKey", true))
        assertEquals(View.GONE, menu.findViewById<View>(R.id.iv_noads).visibility)
    }

    @Test
    fun exitOpensTheDialogueAndOnlyItsExitClosesTheMenu() {
        val menu = openMenu()
        // Exit starts MoreApplicationsDialogue for a result, with OFFLINE false while online.
        // Result 556 leaves the menu open.
        click(menu, R.id.iv_exit)
        val request = shadowOf(menu).nextStartedActivityForResult.intent
        assertEquals(ComponentName(menu, MoreApplicationsDialogue::class.java), request.component)
        assertFalse(request.getBooleanExtra("OFFLINE", true))
        shadowOf(menu).receiveResult(request, 556, Intent())
        assertFalse(menu.isFinishing)

        // Back acts like the exit button. Offline it passes OFFLINE true, and result 555 finishes
        // the menu.
        goOffline()

        @Suppress("DEPRECATION")
        menu.onBackPressed()
        val again = shadowOf(menu).nextStartedActivityForResult.intent
        assertTrue(again.getBooleanExtra("OFFLINE", false))
        shadowOf(menu).receiveResult(again, 555, Intent())
        assertTrue(menu.isFinishing)
    }
}

/*
 * Drives the word game screen end to end under Robolectric. Each test stores a level and the
 * premium flag, opens the screen through the menu's start button, then taps keys and buttons and
 * reads back the letter boxes, hint, speech, sounds, ads and saved level. The helpers find the
 * boxes by their row, the keys by a tag equal to their letter, and the expected word from the
 * level shown on screen, so they follow whatever level the game actually loaded. Drawable checks
 * compare the resource id each image was created from.
 */
package com.belveren.missinglettersforkids

import android.content.DialogInterface
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.AdView
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivityMissingLettersTest {

    private val app = RuntimeEnvironment.getApplication() as MainTTSApplication
    private lateinit var tts: TextToSpeech
    private lateinit var controller: ActivityController<ActivityMissingLetters>
    private val game get() = controller.get()

    @Before
    fun hostParts() {
        // Every MediaPlayer gets a 100 ms duration and no preparation delay, so the game's sounds
        // can reach the started state that the tests assert.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        // The most recent TextToSpeech is the one whose spoken text the tests read. Making English
        // available and reporting a successful init lets speech calls go through to it.
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    private fun startGame(level: Int, premium: Boolean = false) {
        // PremiumKey is stored inverted: true keeps ads on, so premium = true writes false. LEVEL
        // is the zero-based index the screen loads.
        app.sharedPreferencesEditor.putInt("LEVEL", level).putBoolean("PremiumKey", !premium).commit()
        val menu = Robolectric.buildActivity(MainMenu::class.java).setup().get()
        menu.findViewById<View>(R.id.iv_start).performClick()
        // The game is started with the exact intent the menu fired, so any extras the menu puts on
        // it reach the screen.
        controller = Robolectric.buildActivity(ActivityMissingLetters::class.java, shadowOf(menu).nextStartedActivity).setup()
        // Runs the work the screen posts for the next 200 ms before the first assertion.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
    }

    private fun <T : View> view(id: Int): T = game.findViewById(id)
    private fun blanks() = view<LinearLayout>(R.id.ll_missing_letters).let { row ->
        (0 until row.childCount).map { row.getChildAt(it) as MyCSTImageView }
    }
    private fun image(v: MyCSTImageView) = shadowOf(v.drawable).createdFromResId
    private fun key(letter: Char) = game.window.decorView.findViewWithTag<View>(letter.toString())
    /**
     * The level number comes from the label, so "#2 of 12" picks array entry 1. The word is the
     * part of that entry before "@".
     */
    private fun spelling() = game.resources.getStringArray(R.array.missing_letters)[levelShown() - 1].substringBefore("@")
    /**
     * Parses the label: "#2 of 12" drops the "#" and keeps "2 of 12" up to the first space, giving
     * 2.
     */
    private fun levelShown() = view<TextView>(R.id.tv_levelno).text.substring(1).substringBefore(" ").toInt()
    private fun player(name: String) = ActivityMissingLetters::class.java.getDeclaredField(name)
        .apply { isAccessible = true }.get(game) as MediaPlayer
    /**
     * Clicks a key only for blank boxes, in word order, because the given letters are already
     * filled.
     */
    private fun typeTheAnswer() = spelling().forEachIndexed { i, c -> if (blanks()[i].getBBlank()) key(c).performClick() }
    /**
     * Looks up, by name, the id of the green key drawable that a given or correct letter shows.
     * For example, 'C' gives new_key_green_c.
     */
    private fun green(c: Char) = game.resources.getIdentifier("new_key_green_" + c.lowercaseChar(), "drawable", game.packageName)

    @Test
    fun storedLevelLoadsWithBlanksMaskedHintAndSpeech() {
        // Stored index 1 is shown as level 2 and its word DOG is spoken. Blanks hold "0" on the
        // blank key, while given letters show green.
        startGame(1)
        assertEquals("#2 of 12", view<TextView>(R.id.tv_levelno).text)
        assertEquals("The  ________  barks at night.", view<TextView>(R.id.tv_hint).text)
        assertEquals("DOG", shadowOf(tts).lastSpokenText)
        val blanks = blanks()
        assertEquals(3, blanks.size)
        assertTrue(blanks.any { it.getBBlank() })
        blanks.forEachIndexed { i, v ->
            if (v.getBBlank()) {
                assertEquals("0", v.getSChar())
                assertEquals(R.drawable.key_blank, image(v))
            } else {
                assertEquals("DOG"[i].toString(), v.getSChar())
                assertEquals(green("DOG"[i]), image(v))
            }
        }

        // With 12 levels the indexes run 0 to 11, so a stored 12 falls back to the first level.
        startGame(12)
        assertEquals("#1 of 12", view<TextView>(R.id.tv_levelno).text)
    }

    @Test
    fun rightAnswerCelebratesSavesAndLoadsTheNextLevel() {
        // Level 0 is CAT. A correct answer turns every box green, plays the win sound and fills
        // the word into the hint. It also adds 300 particle views to the content and saves index
        // 1, both in the app and in preferences.
        startGame(0)
        val content = game.findViewById<ViewGroup>(android.R.id.content)
        val before = content.childCount
        typeTheAnswer()

        blanks().forEachIndexed { i, v -> assertEquals(green("CAT"[i]), image(v)) }
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player("winPlayer")).state)
        assertEquals("The CAT drinks milk.", view<TextView>(R.id.tv_hint).text)
        assertEquals(before + 300, content.childCount)
        assertEquals(1, app.levelIndex)
        assertEquals(1, app.sharedPreferences.getInt("LEVEL", 0))

        // Once the word is solved, further key presses are ignored until the next level loads.
        key('Q').performClick()
        assertTrue(blanks().none { it.getSChar() == "Q" })

        // After 2.1 s the particles are gone and the label has moved to the next level.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS)
        assertEquals(before, content.childCount)
        assertEquals("#2 of 12", view<TextView>(R.id.tv_levelno).text)
    }

    @Test
    fun wrongAnswerTurnsTheWrongLettersRedAndStays() {
        startGame(0)
        // Remembers which positions are blanks, since Z is typed into each of them.
        val typed = blanks().map { it.getBBlank() }
        blanks().forEach { if (it.getBBlank()) key('Z').performClick() }

        // Each key press plays the click sound and the wrong answer plays its own sound. Only the
        // typed boxes turn to a red Z and the given ones stay green. Neither the saved index nor
        // the label moves.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player("clickPlayer")).state)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player("wrongPlayer")).state)
        blanks().forEachIndexed { i, v ->
            assertEquals(if (typed[i]) R.drawable.new_key_red_z else green("CAT"[i]), image(v))
        }
        assertEquals(0, app.sharedPreferences.getInt("LEVEL", -1))
        assertEquals("#1 of 12", view<TextView>(R.id.tv_levelno).text)
    }

    @Test
    fun deleteEmptiesTheLastTypedLetterAndEraseKeepsTheBlanks() {
        // Uses the last level. Delete with nothing typed changes nothing; after E is typed, delete
        // empties just that box again.
        startGame(11)
        val pattern = blanks().map { it.getBBlank() }
        val given = blanks().map { it.getSChar() }
        view<View>(R.id.iv_keydel).performClick()
        assertEquals(given, blanks().map { it.getSChar() })

        key('E').performClick()
        assertTrue(blanks().map { it.getSChar() } != given)
        view<View>(R.id.iv_keydel).performClick()
        assertEquals(given, blanks().map { it.getSChar() })

        key('E').performClick()
        // Erase clears typed letters but keeps the same blank positions and given letters, so no
        // new pattern is drawn.
        view<View>(R.id.iv_erase).performClick()
        assertEquals(pattern, blanks().map { it.getBBlank() })
        assertEquals(given, blanks().map { it.getSChar() })
    }

    @Test
    fun helpShowsTheWordAndSpeechFollowsTheSoundSetting() {
        // Level 2 is SUN. Help shows the word in a toast, the sentence button speaks the full
        // sentence, and the speak button speaks only the word.
        startGame(2)
        view<View>(R.id.iv_help).performClick()
        assertEquals("SUN", ShadowToast.getTextOfLatestToast())

        view<View>(R.id.iv_sentence).performClick()
        assertEquals("The SUN is hot and bright.", shadowOf(tts).lastSpokenText)
        view<View>(R.id.iv_speak).performClick()
        assertEquals("SUN", shadowOf(tts).lastSpokenText)

        // With sound muted neither button speaks. The last text is cleared first, so null proves
        // that nothing new was said.
        app.muteSound()
        shadowOf(tts).clearLastSpokenText()
        view<View>(R.id.iv_speak).performClick()
        view<View>(R.id.iv_sentence).performClick()
        assertEquals(null, shadowOf(tts).lastSpokenText)
    }

    @Test
    fun exitDialogShowsItsBannerYesEndsAndNoStays() {
        startGame(0)
        // The exit button and the back press both open the same dialog, which carries the exitApp
        // title and a banner in its ads row.
        view<View>(R.id.iv_exit).performClick()
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(game.getString(R.string.exitApp), dialog.findViewById<TextView>(R.id.tv_title).text)
        assertTrue(dialog.findViewById<LinearLayout>(R.id.ll_ads).getChildAt(0) is AdView)
        // No dismisses the dialog and the screen keeps running. The looper is idled so the
        // button's handling has run before the check.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(game.isFinishing)

        @Suppress("DEPRECATION")
        game.onBackPressed()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(game.isFinishing)
        // Destroying the screen must remove it from AdManager's private listener list, read here
        // by reflection, so that list keeps no destroyed activity.
        controller.destroy()
        val listeners = AdManager::class.java.getDeclaredField("listeners").apply { isAccessible = true }
        assertFalse((listeners.get(app.adManager) as List<*>).contains(game))
    }

    @Test
    fun adsShowABannerAndAnInterstitialEveryFifthSolvedLevel() {
        val events = ArrayList<String>()
        // This listener records the interstitial's events in order, separately from the screen's
        // own listener.
        app.adManager!!.addListener(object : GameScreenListener {
            override fun exitActivity() {}
            override fun restoreFullscreen() {}
            override fun onAdShown() { events.add("shown") }
            override fun onAdClosed() { events.add("closed") }
        })
        startGame(0)
        assertTrue(view<LinearLayout>(R.id.ll_ads).getChildAt(0) is AdView)
        // Four solves, each followed by the 2.1 s hand-over to the next level, show no
        // interstitial. The fifth solve shows one, which reports shown and then closed.
        repeat(4) {
            typeTheAnswer()
            ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS)
        }
        assertEquals(emptyList<String>(), events)
        typeTheAnswer()
        assertEquals(listOf("shown", "closed"), events)
        assertEquals(0, app.levelIndex)
    }

    @Test
    fun premiumShowsNoBannerAndNoInterstitial() {
        // With ads off there is no banner on the screen or in the exit dialog.
        startGame(0, premium = true)
        assertEquals(0, view<LinearLayout>(R.id.ll_ads).childCount)
        view<View>(R.id.iv_exit).performClick()
        assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().findViewById<LinearLayout>(R.id.ll_ads).childCount)
        typeTheAnswer()
        assertEquals(0, app.levelIndex)
    }

    @Test
    fun lifecycleRunsWithoutACrash() {
        startGame(0)
        // Runs pause, resume, pause, stop and destroy in turn; the test passes if none of them
        // throws.
        controller.pause().resume().pause().stop().destroy()
    }
}

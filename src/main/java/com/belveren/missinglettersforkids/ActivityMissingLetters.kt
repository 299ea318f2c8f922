/*
 * Runs a spelling game in which each level is a word with some letters hidden, and the player
 * types them back on an on-screen A–Z keyboard. Levels come from a string-array resource whose
 * entries have the form "word@sentence", and the current level index is kept in shared preferences
 * under "LEVEL". onCreate wires up the views and sounds, then after a short delay sizes the slots
 * and calls loadLevel, which builds one image slot per letter following a randomly chosen blank
 * pattern. Key taps fill the first empty blank and the delete key clears the last typed one; once
 * no blank remains, checkAnswer colours the slots and either advances to the next level or plays a
 * wrong sound. The inputEnabled flag blocks every click while a level is being built and after it
 * has been solved.
 */
package com.belveren.missinglettersforkids

import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.plattysoft.leonids.ParticleSystem
import java.util.Locale
import java.util.Random

/**
 * Listens for clicks on every key and button, and acts as GameScreenListener so objects given this
 * activity can call exitActivity, restoreFullscreen and the ad hooks; it registers with the ad
 * manager in onCreate and unregisters in onDestroy.
 */
class ActivityMissingLetters : AppCompatActivity(), View.OnClickListener, GameScreenListener {

    private lateinit var appObject: MainTTSApplication

    /**
     * Each sound has its own player, and each play method releases and recreates its player before
     * starting it, so a player released in onPause or onStop is replaced before it is used again.
     */
    lateinit private var clickPlayer: MediaPlayer
    lateinit private var wrongPlayer: MediaPlayer
    lateinit private var winPlayer: MediaPlayer

    /**
     * Holds the last help toast, so a new tap cancels the one still showing instead of queueing
     * another.
     */
    private var toast: Toast? = null
    private var adBanner: AdBannerView? = null
    private var density: Float = 0f
    private var screenHeight: Int = 0
    private var screenWidth: Int = 0

    private lateinit var exitDialog: ExitDialog

    private lateinit var adsLayout: LinearLayout
    private lateinit var missingLettersLayout: LinearLayout
    private lateinit var picOptionsLayout: LinearLayout

    private lateinit var levelNoView: TextView
    private lateinit var hintView: TextView

    /**
     * Each pattern is indexed by letter position: '0' makes that letter a blank slot to type, and
     * any other character shows it as a green letter. Each pattern has 21 characters, so it covers
     * spellings of up to 21 letters; for "cat", the first pattern hides c and shows a and t.
     */
    private val blankPatterns = arrayOf(
            "011011011011011011011",
            "101101101101101101101",
            "110110110110110110110",
            "001001001001001001001",
            "100100100100100100100",
            "010010010010010010010"
    )

    /**
     * levelSpelling is the current word and originalHint is the sentence as stored; blankHint is
     * that sentence with the word blanked out, and it is shown until the level is solved.
     */
    private lateinit var levelSpelling: String
    private lateinit var blankHint: String
    private lateinit var originalHint: String

    private lateinit var exitView: MyCSTImageView
    private lateinit var speakView: MyCSTImageView
    private lateinit var helpView: MyCSTImageView
    private lateinit var eraseView: MyCSTImageView
    private lateinit var keyDelView: MyCSTImageView

    private lateinit var sentenceView: MyCSTImageView

    private lateinit var keyAView: MyCSTImageView
    private lateinit var keyBView: MyCSTImageView
    private lateinit var keyCView: MyCSTImageView
    private lateinit var keyDView: MyCSTImageView
    private lateinit var keyEView: MyCSTImageView
    private lateinit var keyFView: MyCSTImageView
    private lateinit var keyGView: MyCSTImageView
    private lateinit var keyHView: MyCSTImageView
    private lateinit var keyIView: MyCSTImageView
    private lateinit var keyJView: MyCSTImageView
    private lateinit var keyKView: MyCSTImageView
    private lateinit var keyLView: MyCSTImageView
    private lateinit var keyMView: MyCSTImageView
    private lateinit var keyNView: MyCSTImageView
    private lateinit var keyOView: MyCSTImageView
    private lateinit var keyPView: MyCSTImageView
    private lateinit var keyQView: MyCSTImageView
    private lateinit var keyRView: MyCSTImageView
    private lateinit var keySView: MyCSTImageView
    private lateinit var keyTView: MyCSTImageView
    private lateinit var keyUView: MyCSTImageView
    private lateinit var keyVView: MyCSTImageView
    private lateinit var keyWView: MyCSTImageView
    private lateinit var keyXView: MyCSTImageView
    private lateinit var keyYView: MyCSTImageView
    private lateinit var keyZView: MyCSTImageView

    /**
     * Holds one slot per letter of levelSpelling and is rebuilt by every loadLevel. A slot's sChar
     * is "0" while it is empty and holds the letter once shown or typed; bBlank marks the slots
     * the player must fill.
     */
    private lateinit var blankViews: Array<MyCSTImageView>
    /**
     * Zero-based position in levelStrings. It can equal the array size right after the last level
     * is solved; loadLevel then wraps it back to 0.
     */
    private var levelIndex = 0
    private lateinit var levelStrings: Array<String>
    /**
     * Side length of each letter slot in pixels, set only once the row width is known.
     */
    private var keySize = 0
    private var patternIndex = 0
    /**
     * Counts letters typed since the level was loaded. removeLastLetter does not lower it, so
     * erase stays available after any typing.
     */
    private var filledCount = 0

    /**
     * Gates onClick. It is false while a level is being built, and from a correct answer until the
     * next level has loaded.
     */
    private var inputEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_missing)

        // The Kotlin cast throws if the application object is not a MainTTSApplication.
        appObject = applicationContext as MainTTSApplication

        val displayMetrics = resources.displayMetrics
        screenHeight = displayMetrics.heightPixels
        screenWidth = displayMetrics.widthPixels
        density = resources.displayMetrics.density

        // Resumes at the saved level, which saveLevelProgress writes under the same key.
        levelIndex = appObject.sharedPreferences.getInt("LEVEL", 0)

        // Each entry is "word@sentence" and is split in loadLevel.
        levelStrings = resources.getStringArray(R.array.missing_letters)

        adsLayout = findViewById(R.id.ll_ads)
        missingLettersLayout = findViewById(R.id.ll_missing_letters)
        picOptionsLayout = findViewById(R.id.ll_pic_options)

        exitView = findViewById(R.id.iv_exit)
        speakView = findViewById(R.id.iv_speak)
        helpView = findViewById(R.id.iv_help)
        eraseView = findViewById(R.id.iv_erase)

        levelNoView = findViewById(R.id.tv_levelno)

        keyDelView = findViewById(R.id.iv_keydel)
        hintView = findViewById(R.id.tv_hint)
        sentenceView = findViewById(R.id.iv_sentence)

        keyAView = findViewById(R.id.iv_keya)
        keyBView = findViewById(R.id.iv_keyb)
        keyCView = findViewById(R.id.iv_keyc)
        keyDView = findViewById(R.id.iv_keyd)
        keyEView = findViewById(R.id.iv_keye)
        keyFView = findViewById(R.id.iv_keyf)
        keyGView = findViewById(R.id.iv_keyg)
        keyHView = findViewById(R.id.iv_keyh)
        keyIView = findViewById(R.id.iv_keyi)
        keyJView = findViewById(R.id.iv_keyj)
        keyKView = findViewById(R.id.iv_keyk)
        keyLView = findViewById(R.id.iv_keyl)
        keyMView = findViewById(R.id.iv_keym)
        keyNView = findViewById(R.id.iv_keyn)
        keyOView = findViewById(R.id.iv_keyo)
        keyPView = findViewById(R.id.iv_keyp)
        keyQView = findViewById(R.id.iv_keyq)
        keyRView = findViewById(R.id.iv_keyr)
        keySView = findViewById(R.id.iv_keys)
        keyTView = findViewById(R.id.iv_keyt)
        keyUView = findViewById(R.id.iv_keyu)
        keyVView = findViewById(R.id.iv_keyv)
        keyWView = findViewById(R.id.iv_keyw)
        keyXView = findViewById(R.id.iv_keyx)
        keyYView = findViewById(R.id.iv_keyy)
        keyZView = findViewById(R.id.iv_keyz)

        // listen for key click
        exitView.setOnClickListener(this)
        speakView.setOnClickListener(this)
        helpView.setOnClickListener(this)
        keyDelView.setOnClickListener(this)
        keyAView.setOnClickListener(this)
        keyBView.setOnClickListener(this)
        keyCView.setOnClickListener(this)
        keyDView.setOnClickListener(this)
        keyEView.setOnClickListener(this)
        keyFView.setOnClickListener(this)
        keyGView.setOnClickListener(this)
        keyHView.setOnClickListener(this)
        keyIView.setOnClickListener(this)
        keyJView.setOnClickListener(this)
        keyKView.setOnClickListener(this)
        keyLView.setOnClickListener(this)
        keyMView.setOnClickListener(this)
        keyNView.setOnClickListener(this)
        keyOView.setOnClickListener(this)
        keyPView.setOnClickListener(this)
        keyQView.setOnClickListener(this)
        keyRView.setOnClickListener(this)
        keySView.setOnClickListener(this)
        keyTView.setOnClickListener(this)
        keyUView.setOnClickListener(this)
        keyVView.setOnClickListener(this)
        keyWView.setOnClickListener(this)
        keyXView.setOnClickListener(this)
        keyYView.setOnClickListener(this)
        keyZView.setOnClickListener(this)
        eraseView.setOnClickListener(this)
        sentenceView.setOnClickListener(this)

        // Creation failures are only printed, because every play method creates its player again
        // before starting it.
        try {
            winPlayer = MediaPlayer.create(this, R.raw.correct)
            wrongPlayer = MediaPlayer.create(this, R.raw.wrong)
            clickPlayer = MediaPlayer.create(this, R.raw.click)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        appObject.adManager?.addListener(this)

        exitDialog = ExitDialog(this, this, false, appObject.adsEnabled)

        // The banner exists only when ads are enabled; otherwise adBanner stays null, and the
        // lifecycle methods check for null before pausing, resuming or destroying it.
        if (appObject.adsEnabled){
            adBanner = AdBannerView(this, false)
            adsLayout.addView(adBanner!!.adView)
        }

        // Size the letter keys from the laid-out row width
        Handler(Looper.getMainLooper()).postDelayed({
            val layoutW = missingLettersLayout.width
            // One slot is a fourteenth of the row width, so a 1120 px row gives 80 px slots. The
            // read is posted 200 ms later because a view reports width 0 until it has been laid
            // out.
            keySize = layoutW / 14
            loadLevel(true)
        }, 200)
    }

    /**
     * Builds the slot row, hint and level label for levelIndex. When randomize is true it picks a
     * new pattern; when false it keeps patternIndex, so erase redraws the same blanks.
     */
    private fun loadLevel(randomize: Boolean) {

        // Clicks are ignored until the new slots exist.
        inputEnabled = false

        // Cycle back to level one
        if (levelIndex >= levelStrings.size) levelIndex = 0

        filledCount = 0
        // Old slot views are dropped here, since a fresh set is created below for every load.
        missingLettersLayout.removeAllViews()

        // Splits on '@', giving the word in parts[0] and the sentence in parts[1]; every entry
        // therefore needs at least one '@', and any further parts are ignored.
        val parts = levelStrings[levelIndex].split("@".toRegex()).toTypedArray()
        levelSpelling = parts[0]
        blankHint = parts[1]
        originalHint = blankHint
        // Replaces every occurrence of the word with matching case, so "cat@The cat sat" shows
        // "The  ________  sat". The unchanged sentence stays in originalHint for speaking and for
        // display after solving.
        blankHint = blankHint.replace( levelSpelling, " ________ ")

        hintView.text = blankHint

        // For example, index 2 out of 50 entries shows "#3 of 50".
        levelNoView.text = "#" +  (levelIndex + 1) + " of " + levelStrings.size

        // All slots share one square params object of keySize.
        val params = LinearLayout.LayoutParams(keySize, keySize)
        if (randomize) {
            // randomInt includes both bounds, so any of the six patterns can be chosen.
            patternIndex = randomInt(0, blankPatterns.size - 1)
        }

        blankViews = Array(levelSpelling.length, { MyCSTImageView(this) })

        for (i in levelSpelling.indices) {
            blankViews[i].layoutParams = params
            blankViews[i].scaleType = ImageView.ScaleType.FIT_CENTER
            // A blank slot shows the empty image and gets bBlank true and sChar "0", the marker
            // that findFirstEmptyBlank looks for.
            if (blankPatterns[patternIndex][i] == '0') {
                blankViews[i].setImageResource(R.drawable.key_blank)
                blankViews[i].setBBlank(true)
                blankViews[i].setSChar("0")
            } else {
                // A shown letter gets its green image and its own letter as sChar. It never counts
                // as empty, and findLastFilledBlank skips it because bBlank is false.
                blankViews[i].setImageResource(greenKeyDrawable(levelSpelling[i].toString()))
                blankViews[i].setSChar(levelSpelling[i].toString())
                blankViews[i].setBBlank(false)
            }
            missingLettersLayout.addView(blankViews[i])
        }

        // Speaks the word each time a level appears, including after erase.
        appObject.speakText(levelSpelling, 0.7f)

        // Hides the system bars again after every load.
        hideSystemUi()

        inputEnabled = true
    }

    /**
     * Types the tapped key's letter into the leftmost empty blank.
     */
    private fun onKeyPressed(keyView: MyCSTImageView) {

        // Find first empty blank
        val emptyBlankIndex = findFirstEmptyBlank()

        // No more blanks to fill, check the answer
        if (emptyBlankIndex == 99) {
            // When every slot is already full, as after a wrong answer, another key tap checks the
            // same answer again instead of typing.
            checkAnswer()
            return
        }

        // Fill the blank we found
        val s = keyView.tag.toString()
        // The letter comes from the key view's tag rather than its id; it picks the pressed image
        // and becomes the slot's sChar.
        blankViews[emptyBlankIndex].setImageResource(pressedKeyDrawable(s))
        blankViews[emptyBlankIndex].setSChar(s)

        // Increment filled count
        filledCount++

        playClickSound()

        // Answer check
        if (findFirstEmptyBlank() == 99) {
            checkAnswer()
        }
    }

    /**
     * Clears the rightmost typed letter. Letters shown by the pattern are never removed, and
     * filledCount is left unchanged.
     */
    private fun removeLastLetter() {

        val i = findLastFilledBlank()

        // No more blanks to empty
        if (i == 99) return

        blankViews[i].setImageResource(R.drawable.key_blank)
        blankViews[i].setSChar("0")
    }

    /**
     * Runs only when no slot holds "0". It builds the typed word from each slot's sChar, colours
     * each slot green where it equals the letter at the same position and red otherwise, then
     * compares the whole word ignoring case and surrounding whitespace.
     */
    private fun checkAnswer() {

        // Color blanks depending on answer
        val s = StringBuilder()
        for (i in levelSpelling.indices) {
            s.append(blankViews[i].getSChar())
            if (blankViews[i].getSChar() == (levelSpelling[i].toString())) {
                blankViews[i].setImageResource(greenKeyDrawable(blankViews[i].getSChar()))
            } else {
                blankViews[i].setImageResource(redKeyDrawable(blankViews[i].getSChar()))
            }
        }

        // Check answer using string compare ignore case
        if (s.toString().trim { it <= ' ' }.equals(levelSpelling.trim { it <= ' ' }, ignoreCase = true)) {

            // Locks input until the next level has loaded, and swaps the blanked sentence for the
            // full one.
            inputEnabled = false
            hintView.text = originalHint
            playCorrectSound()
            onLevelSolved()

        } else {

            // A wrong answer leaves the red letters in place, and the player removes them with the
            // delete key or erase.
            playWrongSound()
        }
    }

    private fun showExitDialog() {
        exitDialog.showExitDialog("", "", "Yes", "No", "", "EXIT")
    }

    /**
     * Shows the whole word in upper case, in black, at the bottom of the screen.
     */
    private fun showHelpToast() {

        // Cancels the previous toast so repeated taps do not stack.
        if (toast != null) toast!!.cancel()

        val result = "<font color='black' >" + levelSpelling.toUpperCase(Locale.ROOT) + "</font>"

        toast = Toast.makeText(this, HtmlCompat.fromHtml(result, HtmlCompat.FROM_HTML_MODE_LEGACY), Toast.LENGTH_SHORT)
        toast?.setGravity(Gravity.BOTTOM, 0, 0)
        toast?.show()
    }

    /**
     * Advances and saves before the celebration, so the stored level is the next one. Solving
     * index 49 of 50 stores 50, which loadLevel wraps to 0.
     */
    private fun onLevelSolved() {

        appObject.adManager?.showAdEveryFifthAction(this)

        levelIndex++
        saveLevelProgress()
        // Three bursts of 100 particles, one per colour, each particle living 2000 ms, all emitted
        // once from the slot row.
        ParticleSystem(this, 100, R.drawable.ic_partical_yellow, 2000L)
                .setSpeedRange(0.2f, 0.1f)
                .oneShot(missingLettersLayout, 100)

        ParticleSystem(this, 100, R.drawable.ic_partical_red, 2000L)
                .setSpeedRange(0.2f, 0.1f)
                .oneShot(missingLettersLayout, 100)

        ParticleSystem(this, 100, R.drawable.ic_partical_green, 2000L)
                .setSpeedRange(0.2f, 0.1f)
                .oneShot(missingLettersLayout, 100)

        // The next level loads after 2 s, matching the particle lifetime; input stays off until
        // then.
        Handler(Looper.getMainLooper()).postDelayed({
            loadLevel(true)
        }, 2000)
    }

    /**
     * Scans right to left for a blank slot holding a typed letter. It returns 99 when there is
     * none, a value no slot index reaches because the patterns have 21 positions.
     */
    private fun findLastFilledBlank(): Int {
        for (i in levelSpelling.length - 1 downTo 0) {
            if (blankViews[i].getBBlank() && blankViews[i].getSChar() != "0") return i
        }
        return 99
    }

    /**
     * Scans left to right for the first slot whose sChar is "0", returning 99 when all slots are
     * filled.
     */
    private fun findFirstEmptyBlank(): Int {
        for (i in levelSpelling.indices) {
            if (blankViews[i].getSChar() == "0") return i
        }
        return 99
    }

    /**
     * Maps a letter of either case to its pressed-key image, used for typed letters; anything else
     * gives 0.
     */
    private fun pressedKeyDrawable(key: String): Int {
        return when {
            key.equals("A", ignoreCase = true) -> R.drawable.new_press_key_a
            key.equals("B", ignoreCase = true) -> R.drawable.new_press_key_b
            key.equals("C", ignoreCase = true) -> R.drawable.new_press_key_c
            key.equals("D", ignoreCase = true) -> R.drawable.new_press_key_d
            key.equals("E", ignoreCase = true) -> R.drawable.new_press_key_e
            key.equals("F", ignoreCase = true) -> R.drawable.new_press_key_f
            key.equals("G", ignoreCase = true) -> R.drawable.new_press_key_g
            key.equals("H", ignoreCase = true) -> R.drawable.new_press_key_h
            key.equals("I", ignoreCase = true) -> R.drawable.new_press_key_i
            key.equals("J", ignoreCase = true) -> R.drawable.new_press_key_j
            key.equals("K", ignoreCase = true) -> R.drawable.new_press_key_k
            key.equals("L", ignoreCase = true) -> R.drawable.new_press_key_l
            key.equals("M", ignoreCase = true) -> R.drawable.new_press_key_m
            key.equals("N", ignoreCase = true) -> R.drawable.new_press_key_n
            key.equals("O", ignoreCase = true) -> R.drawable.new_press_key_o
            key.equals("P", ignoreCase = true) -> R.drawable.new_press_key_p
            key.equals("Q", ignoreCase = true) -> R.drawable.new_press_key_q
            key.equals("R", ignoreCase = true) -> R.drawable.new_press_key_r
            key.equals("S", ignoreCase = true) -> R.drawable.new_press_key_s
            key.equals("T", ignoreCase = true) -> R.drawable.new_press_key_t
            key.equals("U", ignoreCase = true) -> R.drawable.new_press_key_u
            key.equals("V", ignoreCase = true) -> R.drawable.new_press_key_v
            key.equals("W", ignoreCase = true) -> R.drawable.new_press_key_w
            key.equals("X", ignoreCase = true) -> R.drawable.new_press_key_x
            key.equals("Y", ignoreCase = true) -> R.drawable.new_press_key_y
            key.equals("Z", ignoreCase = true) -> R.drawable.new_press_key_z
            else -> 0
        }
    }

    /**
     * Green images are used for shown letters and for correctly typed ones; anything other than
     * A–Z gives 0.
     */
    private fun greenKeyDrawable(key: String): Int {
        return when {
            key.equals("A", ignoreCase = true) -> R.drawable.new_key_green_a
            key.equals("B", ignoreCase = true) -> R.drawable.new_key_green_b
            key.equals("C", ignoreCase = true) -> R.drawable.new_key_green_c
            key.equals("D", ignoreCase = true) -> R.drawable.new_key_green_d
            key.equals("E", ignoreCase = true) -> R.drawable.new_key_green_e
            key.equals("F", ignoreCase = true) -> R.drawable.new_key_green_f
            key.equals("G", ignoreCase = true) -> R.drawable.new_key_green_g
            key.equals("H", ignoreCase = true) -> R.drawable.new_key_green_h
            key.equals("I", ignoreCase = true) -> R.drawable.new_key_green_i
            key.equals("J", ignoreCase = true) -> R.drawable.new_key_green_j
            key.equals("K", ignoreCase = true) -> R.drawable.new_key_green_k
            key.equals("L", ignoreCase = true) -> R.drawable.new_key_green_l
            key.equals("M", ignoreCase = true) -> R.drawable.new_key_green_m
            key.equals("N", ignoreCase = true) -> R.drawable.new_key_green_n
            key.equals("O", ignoreCase = true) -> R.drawable.new_key_green_o
            key.equals("P", ignoreCase = true) -> R.drawable.new_key_green_p
            key.equals("Q", ignoreCase = true) -> R.drawable.new_key_green_q
            key.equals("R", ignoreCase = true) -> R.drawable.new_key_green_r
            key.equals("S", ignoreCase = true) -> R.drawable.new_key_green_s
            key.equals("T", ignoreCase = true) -> R.drawable.new_key_green_t
            key.equals("U", ignoreCase = true) -> R.drawable.new_key_green_u
            key.equals("V", ignoreCase = true) -> R.drawable.new_key_green_v
            key.equals("W", ignoreCase = true) -> R.drawable.new_key_green_w
            key.equals("X", ignoreCase = true) -> R.drawable.new_key_green_x
            key.equals("Y", ignoreCase = true) -> R.drawable.new_key_green_y
            key.equals("Z", ignoreCase = true) -> R.drawable.new_key_green_z
            else -> 0
        }
    }

    /**
     * Red images mark typed letters that differ from the word; anything other than A–Z gives 0.
     */
    private fun redKeyDrawable(key: String): Int {
        return when {
            key.equals("A", ignoreCase = true) -> R.drawable.new_key_red_a
            key.equals("B", ignoreCase = true) -> R.drawable.new_key_red_b
            key.equals("C", ignoreCase = true) -> R.drawable.new_key_red_c
            key.equals("D", ignoreCase = true) -> R.drawable.new_key_red_d
            key.equals("E", ignoreCase = true) -> R.drawable.new_key_red_e
            key.equals("F", ignoreCase = true) -> R.drawable.new_key_red_f
            key.equals("G", ignoreCase = true) -> R.drawable.new_key_red_g
            key.equals("H", ignoreCase = true) -> R.drawable.new_key_red_h
            key.equals("I", ignoreCase = true) -> R.drawable.new_key_red_i
            key.equals("J", ignoreCase = true) -> R.drawable.new_key_red_j
            key.equals("K", ignoreCase = true) -> R.drawable.new_key_red_k
            key.equals("L", ignoreCase = true) -> R.drawable.new_key_red_l
            key.equals("M", ignoreCase = true) -> R.drawable.new_key_red_m
            key.equals("N", ignoreCase = true) -> R.drawable.new_key_red_n
            key.equals("O", ignoreCase = true) -> R.drawable.new_key_red_o
            key.equals("P", ignoreCase = true) -> R.drawable.new_key_red_p
            key.equals("Q", ignoreCase = true) -> R.drawable.new_key_red_q
            key.equals("R", ignoreCase = true) -> R.drawable.new_key_red_r
            key.equals("S", ignoreCase = true) -> R.drawable.new_key_red_s
            key.equals("T", ignoreCase = true) -> R.drawable.new_key_red_t
            key.equals("U", ignoreCase = true) -> R.drawable.new_key_red_u
            key.equals("V", ignoreCase = true) -> R.drawable.new_key_red_v
            key.equals("W", ignoreCase = true) -> R.drawable.new_key_red_w
            key.equals("X", ignoreCase = true) -> R.drawable.new_key_red_x
            key.equals("Y", ignoreCase = true) -> R.drawable.new_key_red_y
            key.equals("Z", ignoreCase = true) -> R.drawable.new_key_red_z
            else -> 0
        }
    }

    /**
     * Plays only when the app's sound setting is on. A fresh player is made on every call, so the
     * sound starts from the beginning even if the last one is still playing.
     */
    private fun playCorrectSound() {

        if (appObject.soundOn) {
            try {
                winPlayer.release()
                winPlayer = MediaPlayer.create(this, R.raw.correct)
                winPlayer.start()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Works the same way as playCorrectSound, for each typed letter.
     */
    private fun playClickSound() {

        if (appObject.soundOn) {
            try {
                clickPlayer.release()
                clickPlayer = MediaPlayer.create(this, R.raw.click)
                clickPlayer.start()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Works the same way as playCorrectSound, for a wrong answer.
     */
    private fun playWrongSound() {

        if (appObject.soundOn) {
            try {
                wrongPlayer.release()
                wrongPlayer = MediaPlayer.create(this, R.raw.wrong)
                wrongPlayer.start()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Both bounds are included, so randomInt(0, 5) calls nextInt(6) and yields 0 through 5; a new
     * Random is created on each call.
     */
    private fun randomInt(min: Int, max: Int): Int {

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return Random().nextInt(max - min + 1) + min
    }

    /**
     * Stores levelIndex under "LEVEL", the key onCreate reads. commit, unlike apply, finishes the
     * write before it returns.
     */
    private fun saveLevelProgress() {

        appObject.sharedPreferencesEditor.putInt("LEVEL", levelIndex)
        appObject.sharedPreferencesEditor.commit()
    }

    /**
     * Routes every registered view's click by id.
     */
    override fun onClick(view: View) {

        // Drops every tap, including exit and help, while a level is loading or has just been
        // solved.
        if(!inputEnabled) return

        when (view.id) {
            R.id.iv_exit -> { showExitDialog() }
            R.id.iv_help -> { showHelpToast() }
            R.id.iv_sentence -> appObject.speakText(originalHint,0.7f)
            R.id.iv_speak -> appObject.speakText(levelSpelling,0.7f)
            R.id.iv_keydel -> removeLastLetter()
            // Reloads the same level with the same pattern, clearing all typed letters; this is
            // skipped when nothing has been typed since the load.
            R.id.iv_erase -> {
                if (filledCount > 0) {
                    loadLevel(false)
                }
            }
            else -> onKeyPressed(view as MyCSTImageView)
        }
    }

    /**
     * Back opens the exit dialog instead of closing the screen.
     */
    override fun onBackPressed() { showExitDialog() }
    /**
     * Releases the win and wrong players; the play methods recreate them when needed.
     */
    override fun onStop() {
        super.onStop()

        winPlayer.release()
        wrongPlayer.release()
    }
    /**
     * Pauses the banner and the exit dialog, then releases the win and wrong players.
     */
    override fun onPause() {
        super.onPause()

        if (adBanner!=null) adBanner!!.pause()

        exitDialog.pause()

        winPlayer.release()
        wrongPlayer.release()
    }
    /**
     * Reapplies fullscreen, since the system bars can return while the screen is away.
     */
    override fun onResume() {
        super.onResume()
        hideSystemUi()
        if (adBanner!=null) adBanner!!.resume()

        exitDialog.resume()
    }
    /**
     * Destroys the banner and dialog and drops the ad listener added in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (adBanner!=null) adBanner!!.destroy()
        exitDialog.destroy()
        appObject.adManager?.removeListener(this)

        winPlayer.release()
        wrongPlayer.release()
    }

    override fun exitActivity() {
        // The ad listener is removed here only when the application level is between 1 and 4,
        // inclusive; onDestroy removes it in every case.
        val appLevel = appObject.levelIndex
        if (1 <= appLevel && 4 >= appLevel) {
            appObject.adManager?.removeListener(this)
        }
        finish()
    }
    /**
     * Callback that hides the system bars again.
     */
    override fun restoreFullscreen() {
        hideSystemUi()
    }

    /**
     * Left empty: ad events cause no change on this screen.
     */
    override fun onAdShown() {}
    override fun onAdClosed() {}

    /**
     * On API 30 and later, hides the status and navigation bars through the insets controller and
     * lets a swipe show them briefly. Older versions use the immersive sticky flags instead.
     */
    private fun hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            val controller = window.insetsController
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }
}
